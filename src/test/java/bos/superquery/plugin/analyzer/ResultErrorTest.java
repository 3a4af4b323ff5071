/*
 * Checks the error tab opened for a failed statement, which shows the database's message in a
 * field the user cannot edit.
 */
package bos.superquery.plugin.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bos.superquery.plugin.Fixture;
import kd.bos.mvc.form.FormView;

class ResultErrorTest {

    @BeforeEach
    void setUp() {
        QueryWindowTest.data();
    }

    @Test
    void errorTabShowsTheDatabasesMessageReadOnly() {
        FormView window = QueryWindowTest.run(QueryWindowTest.top(), "select * from t_sqa_missing");
        FormView error = Fixture.currentTab(window, "resulttab");
        assertEquals("bos_superquery_res_error", error.getFormShowParameter().getFormId());
        String message = (String) error.getModel().getValue("displaytextarea");
        // The message comes from the database and names the missing table in upper case.
        assertTrue(message.startsWith("Table \"T_SQA_MISSING\" not found"), message);
        // The same text is stored as the remark of history row 0, the failed statement.
        assertEquals(window.getModel().getValue("remark", 0), message);
        // The text field is disabled, so the message can only be read.
        assertFalse(error.isEnable("displaytextarea"));
    }
}
