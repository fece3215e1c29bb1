/*
 * Stand-in for the QuadFlask colour-picker library (not served by any registry here): a colour
 * wheel. Hue follows the angle around the centre, saturation the distance from it; lightness (the
 * HSV value) is set from outside. Touching the wheel picks a colour and tells the listener when
 * the finger lifts. Wheel type and density are accepted by the builder and ignored.
 */
package com.flask.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    /** Hue, saturation, value of the chosen colour. */
    private final float[] hsv = new float[3];
    /** Kept exact, so an untouched dialog hands back its initial colour unchanged. */
    private int selectedColor;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
    }

    public void setColor(int color) {
        selectedColor = color;
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    /** Lightness from 0 (black) to 1 (full colour). */
    public void setLightness(float lightness) {
        hsv[2] = lightness;
        selectedColor = Color.HSVToColor(hsv);
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.max(1f, Math.min(cx, cy));
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        saturationPaint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, saturationPaint);
        darkPaint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, darkPaint);

        double angle = Math.toRadians(hsv[0]);
        float x = cx + (float) (Math.cos(angle) * hsv[1] * radius);
        float y = cy + (float) (Math.sin(angle) * hsv[1] * radius);
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, radius / 12f, markerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The sweep gradient starts at 3 o'clock and turns clockwise, as does atan2 on screen.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        hsv[1] = radius > 0 ? Math.min(1f, (float) Math.hypot(dx, dy) / radius) : 0f;
        selectedColor = Color.HSVToColor(hsv);
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onColorSelected(getSelectedColor());
        }
        return true;
    }
}
