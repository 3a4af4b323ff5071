/*
 * Shows a message passed in the form's custom parameters in a read-only text area when the form's
 * data is created.
 */
package bos.superquery.plugin.analyzer;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SuperQueryResultErrorPlugin extends AbstractFormPlugin implements SuperQueryConst{

    private static final String DISPLAY_TEXT_AREA="displaytextarea";
    public static final String RESULT_MESSAGE="resultMessage";
    public static final String RESULT_MESSAGE_CODE_TYPE="resultMessageCodeType";

    @Override
    public void afterCreateNewData(EventObject e){

        Object messageObject=getView().getFormShowParameter().getCustomParams().get(RESULT_MESSAGE);
        // Only a String value is shown; the area is then disabled so the text cannot be edited.
        if(messageObject instanceof String){
            String message=(String)messageObject;
            getModel().setValue(DISPLAY_TEXT_AREA, message);
            getView().setEnable(false, new String[] {DISPLAY_TEXT_AREA});
        }

        Object messageCodeTypeObject=getView().getFormShowParameter().getCustomParams().get(RESULT_MESSAGE_CODE_TYPE);
        if(messageCodeTypeObject instanceof String){



        }

    }

}
