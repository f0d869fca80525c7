/*
 * Command-line tool that estimates a directed reference point from a fingerprint image, an
 * orientation-field image and a foreground image, or from the last two alone. Images are read into
 * a Fingerprint built at the given resolution, and any supplied orientation or foreground image
 * overrides the matching data in that Fingerprint. An ICSModel then estimates the point, and the
 * tool prints its real part, imaginary part and angle, or FAILED. Reading goes through the
 * readImage overloads and writing through writeImage; both fall back to the external ImageMagick
 * convert program when ImageIO cannot handle a file. An optional visualization draws the model's
 * axes, weighted orientation segments, and core and delta markers over an enlarged copy of the
 * input.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.imageio.ImageIO;

import elrivik.finger.Fingerprint;
import elrivik.finger.ICSModel;
import elrivik.image.Orientation;
import elrivik.math.Complex;

public class jTARP {
	
	public static void main(String[] args) {
		
		// With no arguments, the usage text is printed and the process exits with status -1 before
		// any parsing.
		if (args.length == 0) {
			String mainCommand = "java -jar tarp.jar";
			System.out.print("\nUSAGE: " + mainCommand + " (<fingerprint> [(-of <orientation field>|-seg <foreground>)])|(-of <orientation field> -seg <foreground>) [-res <dpi>] [-vis <visualization>]\n\n");
			System.out.print("DESCRIPTION: This program estimates a directed reference point from a <fingerprint> image. To use the program, we may specify the <fingerprint> as a supported grayscale image. In this case, the program estimates an <orientation field> and the region of the <fingerprint>'s <foreground> automatically which are used to estimate the directed reference point. To specify the <orientation field> or the <foreground manually>, we may input images encoding corresponding estimations. If both, the orientation field and the <foreground>, have been specified manually, specifying the <fingerprint> image can be skipped. The program assumes that the <fingerprint> was scanned at a resolution of 500 dots per inch and uses a corresponding parameter configuration. To specify a possibly different value, we can specify <dpi>.\n\n");
			System.out.print("<fingerprint>        The fingerprint image as a support\n                     grayscale image format.\n\n");
			System.out.print("<orientation field>  Orientation field as a supported grayscale\n                     image format.\n                     If a pixel is encoded by 8 bit, the\n                     orientation at a coordinate is assumed\n                     to be encoded as a value between 0° and\n                     179°.\n\n");
			System.out.print("<foreground>         Foreground of the fingerprint as a supported\n                     grayscale or binary image format.\n                     A black pixel encodes a coordinate of\n                     the foreground while a white pixel\n                     corresponds to the background.\n\n");
			System.out.print("<dpi>                The resolution at which the fingerprint\n                     was scanned encoded as an integer.\n\n");
			System.out.print("<visualization>      \n\n");
			System.out.print("EXAMPLES: Assume a fingerprint is given as 'fingerprint.pgm' scanned at a resolution of 500 dots per inch. Then running \n\n\t" + mainCommand + " fingerprint.pgm\n\noutputs the row-column coordinate of a reference point estimation and its direction (in radian) or FAILED if none could be reliably estimated. If in addition, we want to use another orientation field than estimated by the program given by 'orientationfield.pgm' we may run \n\n\t" + mainCommand + " fingerprint.pgm -of orientationfield.pgm\n\nSimilarly, if we want to specify an estimation of the fingerprint's foreground given as 'foreground.pbm' we run \n\n\t" + mainCommand + " fingerprint.pgm -seg foreground.pbm\n\nIn the case where we can specify both, the foreground and orientation field, we can run \n\n\t" + mainCommand + " -of orientationfield.pgm -seg foreground.pbm\n\nnot specifying 'fingerprint.pgm'. In all the above examples, we can specify the resolution at which the fingerprint was scanned, e.g., 569 dots per inch which is the resolution of the fingerprints in the FVC 2002 DB2 database:\n\n\t" + mainCommand + " -of orientation.pgm -seg foreground.pbm -res 569\n\nFurthermore, the program features a functionality for creating a (colored) visualization image of the estimated directed reference point. If we want to write the visualization to 'visualization.png', we can run\n\n\t" + mainCommand + " fingerprint.pgm -vis visualization.png\n\n");
			System.exit(-1);
		}

		// read command line parameters
		String inFileName  = null;
		String ofFileName  = null;
		String segFileName = null;
		String visFileName = null;
		int dpi = -1;

		// Each flag consumes the next argument as its value, and any other token is taken as the
		// fingerprint path, so a second bare token is an error; for example "fp.pgm -res 569"
		// gives inFileName "fp.pgm" and dpi 569.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-of")) {
				if (ofFileName != null) {
					System.err.println("<orientation field> image already specified.");
					System.exit(-1);
				}
				i++;
				if (i >= args.length) {
					System.err.println("<orientation field> image not specified.");
					System.err.println();
					System.exit(-1);
				}
				ofFileName = args[i];
			} else if (args[i].equals("-seg")) {
				if (segFileName != null) {
					System.err.println("<foreground> image already specified.");
					System.exit(-1);
				}
				i++;
				if (i >= args.length) {
					System.err.println("<foreground> image not specified.");
					System.exit(-1);
				}
				segFileName = args[i];
			} else if (args[i].equals("-vis")) {
				if (visFileName != null) {
					System.err.println("<visualization> image already specified.");
					System.exit(-1);
				}
				i++;
				if (i >= args.length) {
					System.err.println("<visualization> image not specified.");
					System.exit(-1);
				}
				visFileName = args[i];
			} else if (args[i].equals("-res")) {
				// dpi starts at -1, so a value of 0 or more means -res was already seen; the later
				// check rejects 0 and negatives, which keeps this test and the default below
				// reliable.
				if (dpi >= 0) {
					System.err.println("<dpi> already specified.");
					System.exit(-1);
				}
				i++;
				if (i >= args.length) {
					System.err.println("<dpi> not specified.");
					System.exit(-1);
				}
				dpi = Integer.parseInt(args[i]);
				if (dpi <= 0) {
					System.err.println("<dpi> must be greater than 0.");
					System.exit(-1);
				}
			} else {
				if (inFileName != null) {
					System.err.println("<fingerprint> image already specified.");
					System.exit(-1);
				}
				inFileName = args[i];
			}
		}

		// default resolution of fingerprint if unspecified
		if (dpi < 0) {
			// The -1 sentinel left after parsing means -res was absent, so 500 dpi is assumed.
			dpi = 500;
		}

		// object in/output
		BufferedImage inImage = null;
		BufferedImage ofImage = null;
		BufferedImage segImage = null;

		// read images
		if (inFileName != null) {
			inImage = jTARP.readImage(inFileName);
			if (inImage == null) {
				System.err.println("Could not read '" + inFileName + "' as image.");
				System.exit(-1);
			}
		}
		if (ofFileName != null) {
			ofImage = jTARP.readImage(ofFileName);
			if (ofImage == null) {
				System.err.println("Could not read '" + ofFileName + "' as image.");
				System.exit(-1);
			}
		}
		if (segFileName != null) {
			segImage = jTARP.readImage(segFileName);
			if (segImage == null) {
				System.err.println("Could not read '" + segFileName + "' as image.");
				System.exit(-1);
			}
		}
		
		if (inImage == null) {
			if (ofImage == null || segImage == null) {
				System.err.println("<orientation field> image and <foreground> image must be specified if <fingerprint> image is not specified.");
				System.exit(-1);
			}
			// Without a fingerprint image, a blank transparent ARGB image sized like the
			// orientation field gives the Fingerprint its dimensions.
			inImage = new BufferedImage(ofImage.getWidth(), ofImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		}

		// create finger print
		Fingerprint fingerprint = new Fingerprint(inImage, dpi);

		// Only the red channel is read, as degrees; degree/180 maps 0..179 into [0,1), and
		// multiplying by π gives radians, so red 90 becomes π/2. Values from 180 to 255 give v ≥ 1
		// and are skipped, leaving the Fingerprint's own orientation there. The image must be at
		// least as large as the fingerprint, since getRGB is called at each of its coordinates,
		// and setOrientationAt takes row before column.
		if (ofImage != null) {
			for (int y = 0; y < fingerprint.getHeight(); y++) {
				for (int x = 0; x < fingerprint.getWidth(); x++) {
					int degree = new Color(ofImage.getRGB(x, y)).getRed();
					double v = degree / 180d;
					if (v >= 0 && v < 1) {
						fingerprint.setOrientationAt(new Orientation(v * Math.PI), y, x);
					}
				}
			}
		}

		if (segImage != null) {
			int height = fingerprint.getHeight();
			int width = fingerprint.getWidth();
			boolean[][] foregroundImage = new boolean[height][width];
			for (int y = 0; y < fingerprint.getHeight(); y++) {
				for (int x = 0; x < fingerprint.getWidth(); x++) {
					// Dark pixels mark foreground: red below 128 gives true, so black (0) is
					// foreground and white (255) is background; the array is indexed
					// [row][column].
					if (new Color(segImage.getRGB(x, y)).getRed() >= 128) {
						foregroundImage[y][x] = false;
					} else {
						foregroundImage[y][x] = true;
					}
				}
			}

			fingerprint.setForegroundImage(foregroundImage);
		}

		// estimate reference point
		ICSModel model = new ICSModel(dpi);
		// When estimate reports failure, only FAILED is printed and no visualization is written,
		// even if -vis was given.
		if (model.estimate(fingerprint)) {
			Complex refPoint = model.getComplexReference();
			double angle = model.getAngle();
			
			System.out.println(refPoint.re + " " + refPoint.im + " " + angle);
			
			if (visFileName != null) {
				BufferedImage visImage = createVisualization(inImage, model);
				// The result line has already been printed, so a write failure still exits with -1
				// after the output.
				if (!writeImage(visFileName, visImage)) {
					System.err.println("Could not write '" + visFileName + "' as image.");
					System.exit(-1);
				}
			}
		} else {
			System.out.println("FAILED");
		}
	}
	
	/**
	 * Builds a visualization five times the input size; model coordinates are multiplied by scale
	 * before drawing, because the graphics transform is reset to identity after the scaled input
	 * image is drawn.
	 */
	static BufferedImage createVisualization(BufferedImage inImage, ICSModel model) {
		// create new image
		int scale = 5;
		BufferedImage visImage = new BufferedImage(scale * inImage.getWidth(), scale * inImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = visImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// draw original scaled
		g.scale(scale, scale);
		g.drawImage(inImage, 0, 0, null);
		// Scaling by 1/scale restores the identity transform, so later lines take device
		// coordinates already multiplied by scale.
		g.scale((double)1/scale, (double)1/scale);
		
		// origin and axes of the model's coordinate system
		Complex origin = model.getComplexOrigin();
		// The abscissa is the conjugate of the model's rotation part, and the ordinate is that
		// direction multiplied by i, which maps (a, b) to (-b, a), a 90° turn.
		Complex abscissa = model.rotationPart().conj();
		Complex ordinate = abscissa.mul(new Complex(0, 1));
		
		// draw coordinate system
		int N = 4 * Math.max(inImage.getWidth(), inImage.getHeight());
		g.setStroke(new BasicStroke(3*scale));
		g.setColor(new Color(247, 182, 0));
		
		// The thick line runs along the ordinate through the origin, from origin − N·ordinate to
		// origin + N·ordinate.
		int x0 = (int)Math.round(scale * (origin.re - N*ordinate.re));
		int y0 = (int)Math.round(scale * (origin.im - N*ordinate.im));
		int x1 = (int)Math.round(scale * (origin.re + N*ordinate.re));
		int y1 = (int)Math.round(scale * (origin.im + N*ordinate.im));
		g.drawLine(x0, y0, x1, y1);
		
		// The direction here is (−ordinate.im, ordinate.re), which is ordinate·i, the negative of
		// the abscissa, so this thin line is the abscissa axis.
		x0 = (int)Math.round(scale * (origin.re - N*ordinate.im));
		y0 = (int)Math.round(scale * (origin.im + N*ordinate.re));
		x1 = (int)Math.round(scale * (origin.re + N*ordinate.im));
		y1 = (int)Math.round(scale * (origin.im - N*ordinate.re));
		g.setStroke(new BasicStroke(scale));
		g.drawLine(x0, y0, x1, y1);

        // draw vector field
		g.setStroke(new BasicStroke(3*scale));
		int spacing = 8;
		// Grid points step 8 units along the abscissa (j) and ordinate (i), and the ei/ej sign
		// flips reach all four quadrants around the origin, so points with i or j equal to 0 are
		// drawn more than once; only points inside the input image are drawn.
		for (int j = 0; j < N; j += spacing) {
			for (int i = 0; i < N; i += spacing) {
				for (int ei = 0; ei <= 1; ei++) {
					for (int ej = 0; ej <= 1; ej++) {
						double x = origin.re + Math.pow(-1, ej) * j * abscissa.re + Math.pow(-1, ei) * i * ordinate.re;
						double y = origin.im + Math.pow(-1, ej) * j * abscissa.im + Math.pow(-1, ei) * i * ordinate.im;
						if (x >= 0 && x < inImage.getWidth() && y >= 0 && y < inImage.getHeight()) {
							// The weight sets the alpha: w = weight/1.01 + 0.01, capped at 1, so
							// weight 0 gives alpha round(0.01·255) = 3 and weight 1 gives about
							// 1.0001, capped to alpha 255.
							double w = model.weight(new Complex(x, y))/1.01 + 0.01;
							if (w > 1) {
								w = 1;
							}
							Color color = new Color(0, 0, 255, (int)Math.round(w*255));
							g.setColor(color);
                            // Each segment has length 4 in model units, is centred on the grid
                            // point, and points along the model orientation theta, using cos theta
                            // as x and sin theta as y.
                            double theta = model.getOrientationAt(x, y);
                            double dx = Math.cos(theta);
                            double dy = Math.sin(theta);
                            int x11 = (int)Math.round(scale * (x - 2*dx));
                            int y11 = (int)Math.round(scale * (y - 2*dy));
                            int x2 = (int)Math.round(scale * (x + 2*dx));
                            int y2 = (int)Math.round(scale * (y + 2*dy));
                            g.drawLine(x11, y11, x2, y2);
						}
					}
				}
			}
		}

		// Core and delta markers are drawn last, so they lie on top of the axes and the segments.
		Complex core = model.getComplexCore();
		Complex delta = model.getComplexDelta();
		drawCore(g, (int)Math.round(core.re*scale), (int)Math.round(core.im*scale), scale);
		drawDelta(g, (int)Math.round(delta.re*scale), (int)Math.round(delta.im*scale), scale);
		
		g.dispose();
		return visImage;
	}

	/**
	 * Draws a green diamond whose vertices lie 10·scale from (x, y), plus a zero-length line at
	 * the centre, with a stroke width of 3·scale.
	 */
	static void drawCore(Graphics2D g2d, int x, int y, int scale) {
		g2d.setColor(Color.GREEN);
		g2d.setStroke(new BasicStroke(3*scale));
		int l = 10*scale;
		Polygon poly = new Polygon();
		poly.addPoint(x, y - l);
		poly.addPoint(x - l, y);
		poly.addPoint(x, y + l);
		poly.addPoint(x + l, y);
		g2d.drawPolygon(poly);
		g2d.drawLine(x, y, x, y);
	}

	/**
	 * Draws a red triangle with its apex 10·scale above (x, y) and a base 10·scale below it,
	 * 20·scale wide, plus a zero-length line at the centre.
	 */
	static void drawDelta(Graphics2D g2d, int x, int y, int scale) {
		g2d.setColor(Color.RED);
		g2d.setStroke(new BasicStroke(3*scale));
		int l = 10*scale;
		Polygon triangle = new Polygon();
		triangle.addPoint(x, y - l);
		triangle.addPoint(x - l, y + l);
		triangle.addPoint(x + l, y + l);
		g2d.drawPolygon(triangle);
		g2d.drawLine(x, y, x, y);
	}
	
	/**
	 * Returns the text after the last dot, or the empty string if there is no dot; "fp.PGM" gives
	 * "PGM", and "a.b/c" gives "b/c".
	 */
	static String getExtension(String sfile) {
		String ext = "";
		int i = sfile.lastIndexOf('.');
		if (i >= 0) {
			ext = sfile.substring(sfile.lastIndexOf('.') + 1, sfile.length());
		}
		return ext;
	}
	
	/**
	 * Compares the lower-cased extension with a fixed list; readImage uses it to decide whether to
	 * try convert after ImageIO fails.
	 */
	static boolean isImage(String sfile) {
		String ext = getExtension(sfile).toLowerCase();
		if (!ext.equals("png") &&
			!ext.equals("pgm") &&
			!ext.equals("pbm") &&
			!ext.equals("tif") &&
			!ext.equals("tiff") &&
			!ext.equals("bmp") && 
			!ext.equals("jpg") &&
			!ext.equals("jpeg") &&
			!ext.equals("gif") &&
			!ext.equals("eps")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tries ImageIO first; if that gives no usable image and the extension is listed, convert
	 * writes a temporary PNG, which is then read. Any image obtained is redrawn into a new
	 * TYPE_INT_ARGB image, so callers always get the same pixel format for getRGB.
	 */
	static BufferedImage readImage(URL url) {
		BufferedImage image = null;

		try {
			image = ImageIO.read(url);
		} catch (IOException ioex) {
			/*
			 * image was not recognized at first try so assume e.g. PGM format which is not supported by default
			 */
		}

		// The extension test runs on the whole URL string, so it depends on the text after the
		// URL's last dot.
		if ((image == null || image.getWidth(null) < 0 || image.getHeight(null) < 0) && isImage(url.toString())) {
			image = null;
			// if url is a supported image type, try to convert it using ImageMagick
			try {
				File tmpFile = File.createTempFile("jfausttmp", ".png");
				try {
					// The URL is turned back into a file path for convert. waitFor blocks until
					// convert exits, and its exit status is not checked, so a failed conversion
					// only shows up when the temporary file is read.
					Process p = Runtime.getRuntime().exec(new String[] {"convert", new File(url.toURI()).getPath(), tmpFile.getPath()});
					p.waitFor();

					image = ImageIO.read(tmpFile.toURI().toURL());
				} catch (IOException ioex) {
					/*
					 * ImageMagick's convert may not be installed on the system
					 */
				} catch (URISyntaxException urisex) {
					/*
					 * if parsing url fails image stays null
					 */
				}
				if (image == null || image.getWidth(null) < 0 || image.getHeight(null) < 0) {
					image = null;
				}
				try {
					// deleteOnExit only registers removal at JVM shutdown, so the temporary file
					// stays until the program ends.
					tmpFile.deleteOnExit();
				} catch (SecurityException sex) {
					/*
					 * if deleting file fails, it stays in system's temporary directory
					 */
				}
			} catch (IOException ioex) {
				/*
				 * if creating file fails, system's temporary directory may be not available
				 */
			} catch (InterruptedException iex) {
				/*
				 * if process has been interrupted file might not be full, image stays null
				 */
			}
		}

		if (image != null) {
			// Drawing into a fresh ARGB image converts whatever type the reader produced.
			BufferedImage tmp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = tmp.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();

			image = tmp;
		}

		return image;
	}
	
	/**
	 * A URI that cannot become a URL makes the result null, the same signal as any other read
	 * failure.
	 */
	static BufferedImage readImage(URI uri) {
		try {
			return readImage(uri.toURL());
		} catch (MalformedURLException murlex) {
			/*
			 * image could not be created just return null
			 */
			return null;
		}
	}
	
	/**
	 * The File and String overloads chain String to File to URI to URL, so every read takes the
	 * same fallback path.
	 */
	static BufferedImage readImage(File file) {
		return readImage(file.toURI());
	}
	
	static BufferedImage readImage(String sfile) {
		return readImage(new File(sfile));
	}
	
	/**
	 * Writes with ImageIO using the file's extension as the format name; if ImageIO.write returns
	 * false or throws IOException, and tryConvert is set, the image goes to a temporary PNG and
	 * convert turns it into the target file.
	 */
	public static boolean writeImage(File file, Image image, boolean tryConvert) {
		try {
			RenderedImage rendered = null;

			String format = getExtension(file.getPath());

			if (image instanceof RenderedImage) {
				rendered = (RenderedImage) image;
			} else {
				// Images that are not a RenderedImage are drawn into an ARGB buffer so that
				// ImageIO can write them.
				BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = buffered.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();

				rendered = buffered;
			}

			if (ImageIO.write(rendered, format, file)) {
				return true;
			}
			/*
			 * no writer for the format was found, so try to convert the file using ImageMagick
			 */
		} catch (IOException ioex) {
			/*
			 * file could not be written try to convert file as written to temporary file
			 */
		}

		if (tryConvert) {
			try {
				File tmpFile = File.createTempFile("jTARP", ".png");
				tmpFile.deleteOnExit();
				// The nested call passes tryConvert false, so recursion stops after one level; its
				// boolean result is ignored.
				jTARP.writeImage(tmpFile, image, false);

				Process p = Runtime.getRuntime().exec(new String[] {"convert", tmpFile.getPath(), file.getPath()});
				p.waitFor();

				// Success here means only that the target file exists after convert has run,
				// whatever convert's exit status was.
				return file.exists();
			} catch (IOException ioex) {
				/*
				 * ImageMagick's convert may not be installed on the system
				 */
			} catch (InterruptedException iex) {
				/*
				 * if process has been interrupted file might not be full, image was not converted returning false below
				 */
			}
		}

		return false;
	}
	
	/**
	 * Writes to the given path, with the convert fallback enabled.
	 */
	public static boolean writeImage(String sfile, Image image) {
		return writeImage(new File(sfile), image, true);
	}
}
