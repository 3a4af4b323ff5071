/*
 * Checks the number rule on the database and schema pages, and the schema number's uniqueness on
 * save. A number that does not start with a letter, or that holds characters other than letters,
 * digits and underscores, gives the TIP notification and is reset to an empty string. A null
 * number is not checked. On save, a schema number that matches another stored schema, ignoring
 * case, is refused. numbers() reads all stored schema numbers, sorted and joined by spaces, so a
 * test can see whether a save wrote anything.
 */
package bos.superquery.plugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormView;

class NumberValidatorTest {

    private static final String TIP = "编码只支持字母开头，字母、数字、下划线组合";

    @BeforeEach
    void setUp() {
        Fixture.reset(1L);
    }

    private static String numbers() {
        return DB.query(DBRoute.base, "select fnumber from t_flydb_schema order by fnumber", null, rs -> {
            StringBuilder text = new StringBuilder();
            while (rs.next()) {
                text.append(rs.getString(1)).append(' ');
            }
            return text.toString().trim();
        });
    }

    @Test
    void databaseNumberMustStartWithALetter() {
        FormView view = Fixture.open("bos_flydb_database");
        // 1ab starts with a digit.
        view.getModel().setValue("number", "1ab");
        assertEquals(List.of(TIP), view.getNotifications());
        assertEquals("", view.getModel().getValue("number"));

        view.getModel().setValue("number", "ab_1");
        assertEquals(1, view.getNotifications().size());
        assertEquals("ab_1", view.getModel().getValue("number"));
        // an unset number is let be, as an empty one is
        view.getModel().setValue("number", null);
        view.getModel().setValue("name", "main");
        // The count stays at 1, so neither the null number nor the change to name raised the tip.
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void schemaNumberIsCheckedAndUniqueIgnoringCaseOnSave() {
        Fixture.database(301, "db1", "A");
        Fixture.schema(311, "Sales", 301, "A", "1");
        FormView view = Fixture.open("bos_flydb_schema");
        // The hyphen is outside letters, digits and underscores.
        view.getModel().setValue("number", "a-b");
        assertEquals(List.of(TIP), view.getNotifications());
        assertEquals("", view.getModel().getValue("number"));
        view.getModel().setValue("number", null);
        view.getModel().setValue("name", "sales");
        assertEquals(1, view.getNotifications().size());

        view.getModel().setValue("number", "sALES");
        // sALES matches the stored Sales only when case is ignored, yet the save is refused and
        // nothing is written.
        assertFalse(view.invokeOperation("save"));
        assertEquals("编码已存在。", view.getNotifications().get(1));
        assertEquals("Sales", numbers());

        view.getModel().setValue("number", "sales_2");
        assertTrue(view.invokeOperation("save"));
        assertEquals("Sales sales_2", numbers());
        // saving the stored schema again does not clash with its own number
        assertTrue(view.invokeOperation("save"));
        // Still two notifications, so the second save added none.
        assertEquals(2, view.getNotifications().size());
    }
}
