/*
 * Copies data into files: a stream, a string or a classpath resource. Every path ends in copy,
 * which writes the bytes to the destination and reports the target path to an optional message
 * consumer. Resource lookups go through getResourceAsStream on this class, and a missing resource
 * becomes a RuntimeException. The overwrite variants skip files that already exist unless
 * overwrite is set, and the replace variant substitutes ${key} placeholders in the text before
 * writing it.
 */
package com.dorravio.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class CopyUtils {

	/**
	 * @param src source stream to be copied into "dst" file/folder path
	 * @param dst desitination file path or folderpath
	 * @return the destintion path/file
	 */
	public static File copy(InputStream src, File dst, Consumer<String> outMsg) {
		try {
			// The consumer may be null, in which case nothing is reported.
			if (outMsg != null) {
				outMsg.accept("writing: " + dst.getCanonicalPath());
			}
			
			if (!dst.exists()) {
				dst.mkdirs();
			}
			// REPLACE_EXISTING lets a repeated run overwrite an existing target instead of
			// failing.
			Files.copy(src, dst.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			return dst;
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static File copyContent(String srcContent, Charset charset, File dst, Consumer<String> outMsg) {
		// A null string writes nothing, yet dst is still returned, so callers can chain on the
		// result either way.
		if (srcContent != null) {
			copy(new ByteArrayInputStream(srcContent.getBytes(charset)), dst, outMsg);
		}
		return dst;
	}

	public static File copyContent(String srcContent, File dst, Consumer<String> outMsg) {
		copyContent(srcContent, StandardCharsets.UTF_8, dst, outMsg);
		return dst;
	}
	
	public static File copyResource(String srcResource, File dst, Consumer<String> outMsg) {
		// getResourceAsStream needs '/' separators. A leading '/' resolves from the classpath
		// root; without it the path is relative to the com/dorravio/util package.
		srcResource = srcResource.replace("\\", "/"); // in case windows path
		InputStream src = CopyUtils.class.getResourceAsStream(srcResource);
		if (src == null) {
			throw new RuntimeException("resource not found: " + srcResource);
		}		
		// The try-with-resources closes the resource stream after copy returns or throws.
		try (src) {
			copy(src, dst, outMsg);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return dst;
	}

	public static File copyResource(boolean overwrite, String srcFolder, String dstFolder, String relativeFilePath, Consumer<String> outMsg) {
		File dst = new File(dstFolder, relativeFilePath);
		// With overwrite false and an existing dst, the copy is skipped and the existing file is
		// returned unchanged.
		if (overwrite || (!overwrite && !dst.exists())) {
			// The two parts are joined with no separator, so srcFolder must end with one, e.g.
			// "/templates/" + "conf/app.txt".
			copyResource(srcFolder + relativeFilePath, dst, outMsg);
		}
		
		return dst;
	}
	
	/**
	 * @param replacements replacements defined as ${key} = value
	 */
	public static File copyResourceWithReplace(boolean overwrite, String srcFolder, String dstFolder, String relativeFilePath, Map<String, String> replacements, Consumer<String> outMsg) throws IOException {
		File dst = new File(dstFolder, relativeFilePath);
		if (overwrite || (!overwrite && !dst.exists())) {
			String srcResource = srcFolder + relativeFilePath;
			srcResource = srcResource.replace("\\", "/"); // in case windows path
			InputStream src = CopyUtils.class.getResourceAsStream(srcResource);
			if (src == null) {
				throw new RuntimeException("resource not found: " + srcResource);
			}
			
			String content;
			try (src) {
				// The resource is read as UTF-8, and copyContent writes it back as UTF-8.
				content = IOUtils.toString(src, StandardCharsets.UTF_8);
			}
			for (Map.Entry<String, String> e : replacements.entrySet()) {
				// Each key is wrapped as ${key}, so key "name" replaces every "${name}" in the
				// text. Replacements run in map iteration order, so a value that contains another
				// placeholder is replaced only if that key comes later.
				content = content.replace("${" + e.getKey() + "}", e.getValue());
			}
			copyContent(content, dst, outMsg);
		}
		
		return dst;
	}
}
