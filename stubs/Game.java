// Stand-in for the game that Play starts: prints the session and the username it got, its
// java.library.path and how many .png files it finds in that folder, logging each one to its error
// stream as it goes, then exits.
import java.io.File;

public class Game {

	public static void main(String[] args) {
		System.out.println("session: " + args[0]);
		System.out.println("username: " + args[1]);
		String folder = System.getProperty("java.library.path");
		System.out.println("java.library.path: " + folder);
		System.out.println(countPngs(new File(folder)) + " .png files found");
	}

	private static int countPngs(File folder) {
		int count = 0;
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				count += countPngs(file);
			} else if (file.getName().endsWith(".png")) {
				System.err.println("found " + file.getPath());
				count++;
			}
		}
		return count;
	}
}
