/*
 * Draws a fixed-size vertical color legend by stacking two layers: an image whose rows are colored
 * by SPLColorService for values from maxValue at the top down to minValue at the bottom, and a
 * canvas of numeric labels on top of it. Both layers use the same top and bottom bands of
 * topBotFill rows, so each label sits on the row showing its own color. Everything is built in the
 * constructor, so a new range needs a new instance.
 */
package com.evberen.d3.ui.base.components.colorscale;

import com.google.inject.Injector;
import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.ui.base.services.SPLColorService;

import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ColorScale extends StackPane {
    /**
     * The layers are 2 * padding smaller than the pane, so the centered children leave a one-pixel
     * frame of the gray background around them.
     */
    private final int padding = 1;
    /**
     * Rows inside this band at the top and bottom are filled solid with the end colors, which
     * keeps the max and min labels inside the image.
     */
    private final int topBotFill = 10;

    private final Font font = Font.font("Verdana", FontWeight.NORMAL, 12);
    private final double minValue;
    private final double maxValue;
    private final double[] values;

    private final int scaleWidth;
    private final int scaleHeight;

    private SPLColorService splColorService;

    public ColorScale(Injector injector, int width, int height, double minValue, double maxValue, double[] values) {
        super();

        splColorService = injector.getInstance(SPLColorService.class);

        this.minValue = minValue;
        this.maxValue = maxValue;

        this.values = values;

        // With a 30 x 380 pane this gives a 28 x 378 drawing area.
        this.scaleWidth = width - 2 * padding;
        this.scaleHeight = height - 2 * padding;

        Image colorScale = createColorScaleImage(scaleWidth, scaleHeight, Orientation.VERTICAL);
        ImageView imageView = new ImageView(colorScale);

        Canvas scale = createTextScale(scaleWidth, scaleHeight);

        setMinSize(width, height);
        setMaxSize(width, height);

        setStyle("-fx-background-color: #A0A0A0");    

        getChildren().addAll(imageView, scale);
    }

    private Image createColorScaleImage(int width, int height, Orientation orientation) {
        WritableImage image = new WritableImage(width, height);
        PixelWriter pixelWriter = image.getPixelWriter();

        if (orientation == Orientation.HORIZONTAL) {
            for (int x = 0; x < width; x++) {
                double value = minValue + (maxValue - minValue) * x / width;
                Color color = getColorForValue(value);
                for (int y = 0; y < height; y++) {
                    pixelWriter.setColor(x, y, color);
                }
            }    
        } else {
            for (int y = 0; y < height; y++) {
                double value;
                // Rows 0 to 9 get maxValue, and rows past height - topBotFill get minValue.
                if (y < topBotFill) {
                    value = maxValue;
                } else if (y > height - topBotFill) {
                    value = minValue;
                } else {
                    // Linear ramp over the middle rows. With height 378, min 60 and max 120, row
                    // 189 gives 120 - 60 * 179 / 358 = 90.
                    value = maxValue - (maxValue - minValue) * (y - topBotFill) / (height - 2 * topBotFill);    
                }
                Color color = getColorForValue(value);
                for (int x = 0; x < width; x++) {
                    pixelWriter.setColor(x, y, color);
                }
            }    
        }

        return image;
    }

    private Canvas createTextScale(int width, int height) {
        Canvas canvas = new Canvas(width, height);
    
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFont(font);
    
        for (double value: values) {
            double pos = getTextPosition(value);
    
            // With a centered baseline, pos is the vertical middle of the label, not its bottom.
            gc.setTextBaseline(VPos.CENTER);
    
            String strValue = String.format("%.0f", value);
            Bounds strValueBounds = textBounds(strValue);
    
            gc.setFill(calcTextColor(getColorForValue(value)));
            // Centers the label using its measured width; the maxWidth argument shrinks a label
            // wider than the canvas to fit.
            gc.fillText(strValue, (width - strValueBounds.getWidth()) / 2, pos, width);    
        }
    
        return canvas;
    }
    
    /**
     * Measures the string with the canvas font in an unattached Text node, so the width matches
     * what fillText draws.
     */
    private Bounds textBounds(String s) {
        Text text = new Text(s);
        text.setFont(font);
        return text.getBoundsInLocal();    
    }
    
    /**
     * Maps a value to the same row the gradient gives it. With 358 inner rows, min 60 and max 120,
     * the value 90 gives 10 + (358 - 5.967 * 30) = 189, the row colored for 90; max goes to 10 and
     * min to 368.
     */
    private double getTextPosition(double value) {
        int height = scaleHeight - 2 * topBotFill;
        return topBotFill + (height - (height / (maxValue - minValue)) * (value - minValue));
    }

    private Color getColorForValue(double value) {
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        // Values outside the range are clamped first, so relValue always lies between 0 and 1.
        double relValue = (value - minValue) / (maxValue - minValue);

        return splColorService.getSPLColor(relValue);
    }

    public Color calcTextColor(Color color) {
        float luminance = ColorFxUtils.luminance(color);

        // A luminance below 150 picks light gray text and any higher value picks near-black, so
        // labels contrast with the color behind them.
        return luminance < 150 ? Color.valueOf("#EEEEEE") : Color.valueOf("#111111");
    }
}
