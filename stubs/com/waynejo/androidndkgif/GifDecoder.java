package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for androidndkgif's GifDecoder (a native library no registry here serves). It hands on
 * to the JDK's javax.imageio GIF reader and decodes every frame at load time: each frame is drawn
 * at its offset onto a canvas of the GIF's logical screen size, following the frames' disposal
 * methods, so that frame(i) is the whole picture as shown at that point.
 */
public class GifDecoder {
    private static final String GIF_STREAM_METADATA = "javax_imageio_gif_stream_1.0";
    private static final String GIF_IMAGE_METADATA = "javax_imageio_gif_image_1.0";

    private int mWidth;
    private int mHeight;
    private final List<int[]> mFrames = new ArrayList<int[]>();

    /** Decodes the whole file; false (and no frames) when it can't be read as a GIF. */
    public boolean load(String path) {
        mWidth = 0;
        mHeight = 0;
        mFrames.clear();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new File(path))) {
            if (input == null) {
                return false;
            }
            reader.setInput(input, false);
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree(GIF_STREAM_METADATA), "LogicalScreenDescriptor");
            int width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            int height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            int count = reader.getNumImages(true);
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = canvas.createGraphics();
            List<int[]> frames = new ArrayList<int[]>();
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree(GIF_IMAGE_METADATA);
                IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                IIOMetadataNode control = child(metadata, "GraphicControlExtension");
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");

                int[] before = "restoreToPrevious".equals(disposal)
                        ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
                graphics.drawImage(image, left, top, null);
                frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                if (before != null) {
                    canvas.setRGB(0, 0, width, height, before, 0, width);
                } else if ("restoreToBackgroundColor".equals(disposal)) {
                    graphics.setComposite(AlphaComposite.Clear);
                    graphics.fillRect(left, top, image.getWidth(), image.getHeight());
                    graphics.setComposite(AlphaComposite.SrcOver);
                }
            }
            graphics.dispose();
            mWidth = width;
            mHeight = height;
            mFrames.addAll(frames);
            return true;
        } catch (Exception e) {
            // The JDK reader throws unchecked exceptions on some damaged files too.
            e.printStackTrace();
            return false;
        } finally {
            reader.dispose();
        }
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int frameNum() {
        return mFrames.size();
    }

    /** A new ARGB_8888 bitmap of the whole picture at that frame, or null for a bad index. */
    public Bitmap frame(int index) {
        if (index < 0 || index >= mFrames.size()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(mFrames.get(index), 0, mWidth, 0, 0, mWidth, mHeight);
        return bitmap;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (parent.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        return null;
    }
}
