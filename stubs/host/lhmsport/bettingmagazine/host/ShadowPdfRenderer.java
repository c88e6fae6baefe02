// Stands in for the platform's PDF renderer under Robolectric; on a device android.graphics.pdf.PdfRenderer does this work.
package lhmsport.bettingmagazine.host;

import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	/** One page: its MediaBox and its text lines, each {size, x, y, text} in points from the bottom left. */
	static class PageData {
		RectF box;
		List<Object[]> lines = new ArrayList<>();
	}

	@RealObject
	private PdfRenderer realRenderer;
	private ParcelFileDescriptor input;
	final List<PageData> pages = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		this.input = input;
		String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> objects = new HashMap<>();
		Matcher m = Pattern.compile("(\\d+) 0 obj(.*?)endobj", Pattern.DOTALL).matcher(pdf);
		while (m.find()) {
			objects.put(m.group(1), m.group(2));
		}
		Matcher kids = Pattern.compile("/Kids \\[([^\\]]*)\\]").matcher(pdf);
		kids.find();
		// When the data has no /Kids array, the find above fails and group throws
		// IllegalStateException, unlike the platform renderer, which throws IOException for data
		// it cannot parse as a PDF.
		Matcher kid = Pattern.compile("(\\d+) 0 R").matcher(kids.group(1));
		while (kid.find()) {
			String page = objects.get(kid.group(1));
			PageData data = new PageData();
			Matcher box = Pattern.compile("/MediaBox \\[\\s*(\\S+) (\\S+) (\\S+) (\\S+)\\s*\\]").matcher(page);
			box.find();
			data.box = new RectF(Float.parseFloat(box.group(1)), Float.parseFloat(box.group(2)),
					Float.parseFloat(box.group(3)), Float.parseFloat(box.group(4)));
			Matcher contents = Pattern.compile("/Contents (\\d+) 0 R").matcher(page);
			contents.find();
			Matcher text = Pattern.compile("(\\S+) Tf\\s+(\\S+) (\\S+) Td\\s+\\((.*?)\\) Tj")
					.matcher(objects.get(contents.group(1)));
			while (text.find()) {
				data.lines.add(new Object[] { Float.parseFloat(text.group(1)), Float.parseFloat(text.group(2)),
						Float.parseFloat(text.group(3)), text.group(4) });
			}
			pages.add(data);
		}
	}

	@Implementation
	protected int getPageCount() {
		return pages.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// This stub does not check the index or whether a page is already open, unlike the
		// platform renderer, which throws in both cases.
		return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] { PdfRenderer.class, int.class },
				new Object[] { realRenderer, index });
	}

	@Implementation
	protected void close() throws IOException {
		input.close();
	}
}
