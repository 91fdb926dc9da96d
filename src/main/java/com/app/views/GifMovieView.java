package com.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

// plays an animated GIF resource (the service button on the dashboard)
public class GifMovieView extends View {

    private Movie movie;

    public GifMovieView(Context context) {
        super(context);
        init();
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Movie is not drawn by the hardware renderer
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
    }

    public void setMovieResource(int resId) {
        try {
            InputStream stream = getResources().openRawResource(resId);
            movie = Movie.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            movie = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        int duration = movie.duration();
        if (duration <= 0) {
            duration = 1000;
        }
        movie.setTime((int) (SystemClock.uptimeMillis() % duration));

        // fit the frame into the view, keeping its aspect ratio, centred
        float scale = 1f;
        if (movie.width() > 0 && movie.height() > 0 && getWidth() > 0 && getHeight() > 0) {
            scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        }
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
