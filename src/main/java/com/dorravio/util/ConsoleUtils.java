package com.dorravio.util;

import com.dorravio.base.programming.ConsumerEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs every command through cmd.exe /C, so commands use Windows shell syntax and only run where
 * cmd.exe exists.
 */
public class ConsoleUtils {

	public static String getWorkDir() {
		try {
			return new File(".").getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static int run(String cmd) {
		return run(null, cmd);
	}

	public static int run(String workDirPath, String cmd) {
		try {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", cmd);
			if (workDirPath != null) {
				pb.directory(new File(workDirPath));
			}
			// The output is discarded, so the child cannot stall on a full output pipe.
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			
			// Blocks until the process ends. IOException and InterruptedException reach the caller
			// wrapped in RuntimeException.
			return p.waitFor();
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * start a process with the passed command and pass each line of its output to outMsg.
	 * @param cmd command to be executed and read content from its stdout
	 * @param outMsg receives each output line of the process
	 * @return the exit code of the process
	 */
	public static int get(String cmd, ConsumerEx<String> outMsg) {
		return get(null, cmd, outMsg);
	}

	public static int get(String workDirPath, String cmd, ConsumerEx<String> outMsg) {
		try {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", cmd);
			if (workDirPath != null) {
				pb.directory(new File(workDirPath));
			}
			// Merges stderr into stdout so one reader sees both, in the order the process wrote
			// them.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try (BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				// Reads to the end of the stream before waitFor, so the child cannot stall on a
				// full output pipe.
				while ((line = stdout.readLine()) != null) {
					outMsg.accept(line);
				}
			}
			return p.waitFor();
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
