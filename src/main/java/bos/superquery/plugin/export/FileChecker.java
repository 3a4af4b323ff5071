/*
 * Guards exported CSV cells against spreadsheet formula injection by quoting text that begins with
 * a formula-trigger character. Non-string values, null included, pass through unchanged.
 */
package bos.superquery.plugin.export;

/**
 * 文件的安全检查
 */
public class FileChecker {

    /**
     * 检查csv中包含的公式
     * 如果存在公式的cell, 在做导出(文件下载)时会存在安全issue
     * 解决方案: 使用单引号将整个内容包裹
     * @return 对cell做完检查的值
     */
    public static Object checkCsvFormula(Object value) {
        // 字符串判断
        if (value instanceof String) {
            String content = (String) value;

            // Only the first character is tested. A trigger later in the text, as in "a=1", is
            // left as is.
            boolean startWithFormulaTag = content.startsWith("+")
                    || content.startsWith("-")
                    || content.startsWith("=")
                    || content.startsWith("@")
                    || content.startsWith("\t")
                    || content.startsWith("\r");

            // 判断是否以公式运算符开头
            if (startWithFormulaTag) {
                // For example "=SUM(A1)" becomes "'=SUM(A1)'", and the string "-5" becomes "'-5'".
                // An Integer -5 is not a String and is returned untouched.
                value = "'" + content + "'";
            }

        }
        return value;
    }

}
