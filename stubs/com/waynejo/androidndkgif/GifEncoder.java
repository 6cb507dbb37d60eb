package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Stand-in for androidndkgif's GifEncoder (a native library no registry here serves). It hands on
 * to the JDK's javax.imageio GIF writer: each frame becomes one image of an endlessly looping
 * animated GIF, with its delay rounded to the GIF's 1/100 s. The encoding type is accepted but
 * changes nothing (the JDK's own colour reduction is used for all), and alpha is dropped.
 */
public class GifEncoder {
    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST,
        ENCODING_TYPE_FAST,
        ENCODING_TYPE_NORMAL_LOW_MEMORY,
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private static final String GIF_METADATA = "javax_imageio_gif_image_1.0";

    private int mWidth;
    private int mHeight;
    private FileOutputStream mFile;
    private ImageOutputStream mOutput;
    private ImageWriter mWriter;
    private int mFrameCount;

    /** Opens the output file at path; the frames given later are width x height. */
    public void init(int width, int height, String path, EncodingType encodingType)
            throws FileNotFoundException {
        mFile = new FileOutputStream(path);
        mWidth = width;
        mHeight = height;
        mOutput = new MemoryCacheImageOutputStream(mFile);
        mWriter = ImageIO.getImageWritersByFormatName("gif").next();
        mWriter.setOutput(mOutput);
        mFrameCount = 0;
        try {
            mWriter.prepareWriteSequence(null);
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Encodes the frame at once, so the caller may recycle it afterwards. The frame should have the
     * size given to init: only that much of its top-left corner is used, and a smaller frame leaves
     * the rest black.
     */
    public boolean encodeFrame(Bitmap frame, int delayMs) {
        if (mWriter == null) {
            return false;
        }
        int width = Math.min(mWidth, frame.getWidth());
        int height = Math.min(mHeight, frame.getHeight());
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            IIOMetadata metadata = mWriter.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_METADATA);
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", Integer.toString((delayMs + 5) / 10));
            control.setAttribute("transparentColorIndex", "0");
            if (mFrameCount == 0) {
                // The NETSCAPE2.0 block with loop count 0: play forever.
                IIOMetadataNode extensions = child(root, "ApplicationExtensions");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                extensions.appendChild(loop);
            }
            metadata.setFromTree(GIF_METADATA, root);
            mWriter.writeToSequence(new IIOImage(image, null, metadata), null);
            mFrameCount++;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (parent.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        parent.appendChild(node);
        return node;
    }

    /** Writes the GIF trailer and closes the file. */
    public void close() {
        if (mWriter == null) {
            return;
        }
        try {
            if (mFrameCount > 0) {
                mWriter.endWriteSequence();
            }
            mOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mWriter.dispose();
            mWriter = null;
            try {
                mFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
