/*
 * Turns a SQL script stored as a classpath resource into separate statements. loadSqlCommands
 * reads the file with loadSqlString, strips comments and blank lines with removeComments, then
 * splits the text on semicolons with splitUpSqlScript.
 */
package com.dorravio.base.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class SqlFileUtils {
	public static String removeComments(String script) {
        // Matches optional whitespace, "--", and the shortest run up to a line break; the match is
        // replaced with one newline, so "select 1 -- x\n" becomes "select 1\n".
        String cmts_pattern = "\\s*--.*?(\n\r?|\r\n)";
        String mlt_cmts_pattern = "[/][*](((?![*][/]).)+|[\n\r])*?[*][/]";
        
        // The extra newline lets a "--" comment on the last line match, because the line-comment
        // pattern needs a closing line break.
        script += "\n";
        
        // 去除注释
        String script1 = script.replaceAll(cmts_pattern, "\n");
        String script2 = script1.replaceAll(mlt_cmts_pattern, "");
        
        // 去除空行
        String script3 = script2.replaceAll("(\n\r?|\r\n)\\s*(\n\r?|\r\n)", "\n");
        script3 = script3.replaceAll("(\n\r?|\r\n)\\s*(\n\r?|\r\n)", "\n");
        script3 = script3.replaceAll("(\n\r?|\r\n)\\s*(\n\r?|\r\n)", "\n");
        script3 = script3.replaceAll("(\n\r?|\r\n)\\s*(\n\r?|\r\n)", "\n");
        
        return script3;
    }
    
    public static String[] splitUpSqlScript(String script) {
        // split drops trailing empty strings, so "a;b;" gives ["a", "b"]. With a newline after the
        // last semicolon, as in "a;b;\n", a final element remains, and trim turns it into "".
        String[] cmds = script.split(";");
        
        for(int i = 0; i < cmds.length; i++) {
            cmds[i] = cmds[i].trim();
        }
        
        return cmds;
    }
    
    /**
     * 指定类相对路径中的SQL脚本文件字面内容（连同注释，语句间不加限制）
     * @param daoClass 指定一个DAO类，定位其相对路径
     * @param relativePathUnderDaoClass 在DAO类相对路径下的SQL脚本文件相对路径
     * @return 返回SQL脚本文件字面内容（连同注释，语句间不加限制）
     */
    public static String loadSqlString(Class<?> daoClass, String relativePathUnderDaoClass) {
        try {
	    	// Class.getResourceAsStream resolves a relative path against the class's package, and
	    	// a path starting with "/" from the classpath root.
	    	try(InputStream stream = daoClass.getResourceAsStream(relativePathUnderDaoClass)) {
	    		if(stream == null) {
	    			throw new RuntimeException("cannot find file: " + relativePathUnderDaoClass);
	    		}
	    		
	    		String script = IOUtils.toString(stream, StandardCharsets.UTF_8);
	    		
	    		// 换行转换
	    		script = script.replaceAll("\r", "");
	    		
	    		return script;
	    	}
        } catch(RuntimeException e) {
        	throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * 指定类相对路径中的SQL脚本文件SQL语句数组（删除注释，语句间无换行符无多余1个以上的空格）
     * @param daoClass 指定一个DAO类，定位其相对路径
     * @param relativePathUnderDaoClass 在DAO类相对路径下的SQL脚本文件相对路径
     * @return 返回SQL脚本文件SQL语句数组（删除注释，语句间无换行符无多余1个以上的空格）
     */
    public static String[] loadSqlCommands(Class<?> daoClass, String relativePathUnderDaoClass) {
        String script = loadSqlString(daoClass, relativePathUnderDaoClass);
        // 先删除注释
        script = removeComments(script);
        // 再分割语句
        return splitUpSqlScript(script);
    }
}
