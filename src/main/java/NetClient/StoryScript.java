package NetClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the story's text parts, one UTF-8 resource under /story per part. Line breaks in the
 * files only lay out the pages for a reader and are dropped; the control characters of
 * GameCanvas.drawDialog end pages, stages and visits.
 */
public class StoryScript {

	private String text;

	public String loadPart1() {
		return read("/story/part1.txt");
	}

	public String loadPart2() {
		return read("/story/part2.txt");
	}

	public String loadPart3() {
		return read("/story/part3.txt");
	}

	public String loadPart4() {
		return read("/story/part4.txt");
	}

	public String loadPart5() {
		return read("/story/part5.txt");
	}

	public String loadPart9() {
		return read("/story/part9.txt");
	}

	public void clear() {
		text = null;
	}

	private String read(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String raw = new String(bytes.toByteArray(), "UTF-8");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c != '\n' && c != '\r') {
					sb.append(c);
				}
			}
			text = sb.toString();
		} catch (Exception ex) {
			System.out.println(ex + "error in read story " + name);
		}
		return text;
	}
}
