/*
 * Stand-in for the phone's memory and memory card: MicroEmulator's JSR-75 file system
 * (org.microemu.cldc.file.FileSystem), whose roots are the folders in its root folder, with the
 * roots "C:/" and "E:/" that the app's settings name (SettingsStoreCamera, DataController.savePhoto).
 * The start registers it with --impl phone.PhoneMemory. The root folder is the emulator's own:
 * the "fsRoot" setting, else ~/.microemulator/filesystem (of the JVM's user.home).
 */
package phone;

import java.io.File;
import java.util.Map;

import org.microemu.cldc.file.FileSystem;

public class PhoneMemory extends FileSystem {

	public void registerImplementation(Map parameters) {
		String fsRoot = (String) parameters.get(fsRootConfigProperty);
		File root = fsRoot != null ? new File(fsRoot) : new File(System.getProperty("user.home"), ".microemulator/filesystem");
		new File(root, "C:").mkdirs();
		new File(root, "E:").mkdirs();
		super.registerImplementation(parameters);
	}
}
