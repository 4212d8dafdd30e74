/*
 * Turns a text into a QR code picture for JavaFX. The static renderImage encodes the text with
 * ZXing into a bit matrix of the requested pixel size, converts it to an AWT image and copies that
 * into a JavaFX image of the same size. An instance keeps one render size and a scale factor, so
 * that renderImageView can produce views of a fixed size for any code.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

public class QrCodeRenderer {
    public static WritableImage renderImage(int width, int height, String contents) {
        try {
            final QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // Any failure from the encoder or the image conversion, such as contents that do not
            // fit, is rethrown unchecked with the cause attached.
            final BitMatrix bitMatrix = qrCodeWriter.encode(contents, BarcodeFormat.QR_CODE, width, height);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
            WritableImage fxImage = new WritableImage(width, height);
            SwingFXUtils.toFXImage(bufferedImage, fxImage);
            return fxImage;
        } catch (Exception e) {
            throw new RuntimeException("Error generating QR code", e);
        }
    }

    private final int renderWidth;
    private final int renderHeight;
    private final double scale;

    public QrCodeRenderer(int renderWidth, int renderHeight, double scale) {
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
        this.scale = scale;
    }

    /**
     * Builds a fresh image for each call; the fit size is the render width times the scale, cut to
     * an int, so a width of 200 with scale 1.5 gives 300.
     */
    public ImageView renderImageView(String code) {
        ImageView imageView = new ImageView(renderImage(renderWidth, renderHeight, code));
        imageView.setSmooth(true);
        imageView.setPreserveRatio(true);
        imageView.setFitWidth((int)(renderWidth * scale));
        imageView.setFitHeight((int)(renderWidth * scale));
        return imageView;
    }
}
