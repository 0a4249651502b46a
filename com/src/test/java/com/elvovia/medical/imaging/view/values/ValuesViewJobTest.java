package com.elvovia.medical.imaging.view.values;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.FileTools;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The values view of the workstation's viewer (Process task, "OpenValues") on a stored series whose
 * 64 pixels are all 2048: its histogram counts the pixels of a LUT entry, and the entry's colour
 * LUT colours the shown image, first the built-in Fire, then a LUT read from processors/lut.
 */
public class ValuesViewJobTest {

	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	/** The colour shown in the middle of the view. */
	static int shown(JImageView v) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
			v.paint(image.getGraphics());
			return image.getRGB(v.getWidth() / 2, v.getHeight() / 2) & 0xffffff;
		});
	}

	@Test
	public void colourLutColoursTheShownImage() throws Exception {
		byte[] green = new byte[768];
		for (int i = 0; i < 256; i++)
			green[256 + i] = (byte) i;
		Series series = new Series("1.2.826.0.1.3680043.2.1125.15.5", "1.2.826.0.1.3680043.2.1125.15.5.1");
		series.slices = 1;
		series.pixel = (slice, index) -> 2048;
		JImagingViewer viewer = showImages(store(series), 1);
		// a LUT file in the program's folder: 256 red, 256 green, 256 blue values
		File luts = new File(FileTools.getUserDir(), "processors/lut");
		luts.mkdirs();
		Files.write(new File(luts, "Green.lut").toPath(), green);
		applyHangingProtocol(viewer);
		JImageView view = view(viewer, 0);
		select(view);
		assertEquals(0x808080, shown(view));

		click(viewer, "Imaging.Process.OpenValues");
		JImageLUTEntry entry = waitFor(() -> onEdt(() -> viewer.getValuesView() == null ? null
				: find(viewer.getValuesView(), JImageLUTEntry.class)));
		// the user sets the new entry's maximum to 4095 and leaves the field
		onEdt(() -> {
			JLUTEntryMaxField max = find(entry, JLUTEntryMaxField.class);
			max.setText("4095");
			for (FocusListener l : max.getFocusListeners())
				l.focusLost(new FocusEvent(max, FocusEvent.FOCUS_LOST));
			return null;
		});
		settle();
		assertEquals("64 px", onEdt(() -> {
			for (JLabel l : findAll(entry, JLabel.class))
				if (l.getText().endsWith(" px"))
					return l.getText();
			return null;
		}));
		// 2048 in 0..4095 is entry 127 of a colour LUT: Fire gives (255, 126, 0)
		assertEquals(0xff7e00, shown(view));

		onEdt(() -> {
			JColorLUTComboBox lutChoice = find(entry, JColorLUTComboBox.class);
			for (int i = 0; i < lutChoice.getItemCount(); i++)
				if (lutChoice.getItemAt(i).toString().equals("Green"))
					lutChoice.setSelectedIndex(i);
			return null;
		});
		settle();
		assertEquals(0x007f00, shown(view));
	}
}
