/*
 * Checks the installer end to end. With a fake installer jar in the working folder and an older
 * exporter jar already in the install folder, DBExportInstallMain copies the new jar under its
 * versioned name, removes the old jar and writes the two batch files, then throws on its closing
 * dialog because the test runs headless. Both the installer and the install tree are deleted in
 * finally, so a repeat run starts empty.
 */
package com.dorravio.logotronic.dbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorravio.util.Utils;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DBExportInstallMainTest {

	@Test
	void installsJarAndScriptsIntoExistingFolder() throws Exception {
		String version = Utils.getVersionMetaInfMavenPom();
		File installer = new File("DBExportInstall-" + version + ".jar");
		File installDir = new File("C:/Logotronic_Export");
		// Removing the folder holding the install target first means only the old jar touched
		// below is there before the run.
		FileUtils.deleteDirectory(new File("C:"));
		// The content carries the version, so the byte comparison below shows the installed jar is
		// a copy of this file.
		FileUtils.writeStringToFile(installer, "jar " + version, StandardCharsets.UTF_8);
		File oldJar = new File(installDir, "DBExport-0.9.jar");
		FileUtils.touch(oldJar);
		try {
			// headless, the closing dialog throws once the files are in place
			assertThrows(HeadlessException.class, () -> DBExportInstallMain.main(new String[0]));

			// The installed jar takes the installer's version in its name.
			assertArrayEquals(FileUtils.readFileToByteArray(installer), FileUtils.readFileToByteArray(new File(installDir, "DBExport-" + version + ".jar")));
			assertFalse(oldJar.exists());
			assertTrue(FileUtils.readFileToString(new File(installDir, "exporter.bat"), StandardCharsets.UTF_8).contains("java -cp ./* com.dorravio.logotronic.dbe.DBExportMain %*"));
			assertTrue(FileUtils.readFileToString(new File(installDir, "_exp.bat"), StandardCharsets.UTF_8).contains("exporter.bat"));
		} finally {
			installer.delete();
			FileUtils.deleteDirectory(new File("C:"));
		}
	}
}
