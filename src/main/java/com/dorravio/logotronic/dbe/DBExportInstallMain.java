/*
 * Installs the exporter. It picks or creates an install folder, copies the installer jar there
 * under the exporter's name, and extracts two batch scripts from classpath resources. The copy and
 * the extraction both need the folder that setupInstallFolder returns, so that step runs first.
 * Any exception is printed and shown in an error dialog.
 */
package com.dorravio.logotronic.dbe;

import com.dorravio.util.ConsoleUtils;
import com.dorravio.util.CopyUtils;
import com.dorravio.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class DBExportInstallMain {

	private static final String DEFAULT_INSTALL_DIR = "Logotronic_Export";
	private static final String NAME_INSTALLER = "DBExportInstall";
	private static final String NAME_EXPORTER = "DBExport";

	public static void main(String[] args) {
		try {
			install();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void install() throws IOException {
		String installFolder = setupInstallFolder();

		copyJar(installFolder);
		extractScripts(installFolder);

		JOptionPane.showMessageDialog(null, "installed to " + installFolder);
	}

	/**
	 * Deletes every DBExport-*.jar in dstFolder first. It then copies the first work-directory
	 * file that starts with DBExportInstall-<pom version> and ends in .jar, swapping the installer
	 * prefix for the exporter's, so DBExportInstall-X.jar becomes DBExport-X.jar. It throws if no
	 * file matches.
	 */
	private static void copyJar(String dstFolder) throws IOException {
		boolean foundJar = false;
		String workDir = ConsoleUtils.getWorkDir();
		String prefixExporter = NAME_EXPORTER + "-";
		// remove old versions
		for (String name : new File(dstFolder).list()) {
			if (name.startsWith(prefixExporter) && name.endsWith(".jar")) {
				FileUtils.deleteQuietly(new File(dstFolder, name));
			}
		}

		// copy actual version
		String prefixExportInstaller = NAME_INSTALLER + "-" + Utils.getVersionMetaInfMavenPom();
		for (String name : new File(workDir).list()) {
			if (name.startsWith(prefixExportInstaller) && name.endsWith(".jar")) {
				File installerJar = new File(workDir, name);
				File exporterJar = new File(dstFolder, NAME_EXPORTER
						+ installerJar.getName().substring(NAME_INSTALLER.length()));
				FileUtils.copyFile(installerJar, exporterJar);
				foundJar = true;
				break;
			}
		}
		if (!foundJar) {
			throw new RuntimeException("Cannot find " + String.join(File.separator, workDir, NAME_INSTALLER + "-") + "*.jar");
		}
	}

	/**
	 * Returns the first of C:/Logotronic_Export and D:/Logotronic_Export that already exists.
	 * Otherwise it asks the user to choose one of them and creates it. The dialog's returned
	 * option index selects the entry from dirs.
	 */
	private static String setupInstallFolder() {
		List<String> drives = Arrays.asList("C:", "D:");
		List<String> dirs = drives.stream().map(it -> String.join("/", it, DEFAULT_INSTALL_DIR))
				.collect(Collectors.toList());
		String ret = null;
		for (String dir : dirs) {
			if (new File(dir).exists()) {
				return dir;
			}
		}
		if (ret == null) {
			int chosenIndex = JOptionPane.showOptionDialog(null, "Choose install folder", "Install folder setup",
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, dirs.toArray(), null);

			ret = dirs.get(chosenIndex);
			new File(ret).mkdirs();
		}
		return ret;
	}

	/**
	 * Copies _exp.bat and exporter.bat from the /scripts/ resource folder into dstFolder. Progress
	 * messages go through DBExportMain.logLn with a "* " prefix.
	 */
	private static void extractScripts(String dstFolder) throws IOException {
		Consumer<String> outMsg = line -> DBExportMain.logLn(true, "* " + line);

		String srcFolder = "/scripts/";
		CopyUtils.copyResource(true, srcFolder, dstFolder, "_exp.bat", outMsg);
		CopyUtils.copyResource(true, srcFolder, dstFolder, "exporter.bat", outMsg);
	}

}
