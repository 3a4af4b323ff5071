// Stand-in for the platform's EntityMetadataCache: builds an entity's fields from metadata/<number>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Each entity number is read once from its JSON file and cached in a static map behind a
 * synchronized lookup. Fields whose type key is entry or mulbasedata become collection fields with
 * their nested fields. A basedata field reads its target's file, which is not cached, and keeps
 * only that entity's plain and multilang fields. multilang gives a locale field and anything else
 * a plain one. A missing or unreadable file throws KDBizException.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = read(number);
            type = new MainEntityType(number, json.getString("table"));
            addFields(type, json.getJSONArray("fields"), true);
            TYPES.put(number, type);
        }
        return type;
    }

    private static JSONObject read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + number);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata of entity " + number + ": " + e.getMessage());
        }
    }

    /** With all false, only the plain fields are added (a basedata field's view of its target). */
    private static void addFields(DynamicObjectType type, JSONArray fields, boolean all) {
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("name");
            LocaleString caption = field.containsKey("caption") ? new LocaleString(field.getString("caption")) : null;
            String kind = field.getString("type"); // "entry" or "mulbasedata"
            String target = field.getString("basedata");
            if (kind != null) {
                if (all) {
                    DynamicObjectType item = new DynamicObjectType(name, field.getString("table"), field.getString("parent"));
                    addFields(item, field.getJSONArray("fields"), true);
                    type.getProperties().add("entry".equals(kind)
                            ? new EntryProp(name, caption, item.getAlias(), item)
                            : new MulBasedataProp(name, caption, item.getAlias(), item));
                }
            } else if (target != null) {
                if (all) {
                    JSONObject json = read(target);
                    DynamicObjectType complex = new DynamicObjectType(target, json.getString("table"), null);
                    addFields(complex, json.getJSONArray("fields"), false);
                    type.getProperties().add(new BasedataProp(name, caption, field.getString("column"), target, complex));
                }
            } else if (field.getBooleanValue("multilang")) {
                type.getProperties().add(new DynamicLocaleProperty(name, caption, field.getString("column")));
            } else {
                type.getProperties().add(new DynamicProperty(name, caption, field.getString("column")));
            }
        }
    }
}
