/*
 * Draws an animated water wave clipped to the shape of a mask bitmap, filling the view from a
 * level given as a fraction of its height. onMeasure makes the view square. onSizeChanged then
 * derives the wave baseline, the wave count and the bitmap rectangles from the final size.
 * startWave runs a ValueAnimator that shifts the wave sideways and redraws on every frame. onDraw
 * builds a closed path of quadratic curves, draws it into an offscreen layer and keeps only the
 * pixels the mask covers.
 */
package com.qb.mon.internal.floatingwindow.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.qb.mon.R;

public class WaveBezierView extends View {
    private Paint paint; //画笔
    /**
     * 水波的水位高度
     */
    public float waveRatio = 0.35f;
    /**
     * 水波的圈的宽度
     */
    private int waveMargin = dp2px(30);
    private int waveCount;//水波的个数
    /**
     * Measured in pixels, not dp. One wavelength holds one trough and one crest, and each animator
     * cycle shifts the wave by exactly this distance.
     */
    private int waveLength;//水波的长度
    private Path wavePath;
    private int viewHeight; //View的高度
    private int viewWidth; //View的宽度
    /**
     * Horizontal shift, written by the animator with values from 0 up to waveLength.
     */
    private int waveOffset; //水波位移
    private int waveTop; //水波顶部
    /**
     * 水波的动画
     */
    private ValueAnimator waveAnimator;

    /**
     * The alpha of this bitmap decides where the wave stays visible after the DST_IN pass in
     * onDraw.
     */
    public Bitmap maskBitmap;
    /**
     * Size of the offscreen layer, equal to the square side chosen in onMeasure.
     */
    private int layerWidth, layerHeight;
    private int edgePadding;
    private Rect srcRect,dstRect;


    public WaveBezierView(Context context) {
        this(context, null);
    }

    public WaveBezierView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public WaveBezierView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(getResources().getColor(R.color.color_white_trans_1)); //填充色
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); //设置实心
        maskBitmap =  ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_img_quan)).getBitmap();

        waveLength = 100;
    }

    private int dp2px(int dp){
        return(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Static setter called from the animator listener; it stores the offset and returns the same
     * value.
     */
    public static int setWaveOffset(WaveBezierView wb, int offset) {
        wb.waveOffset = offset;
        return offset;
    }
    public void startWave(float ratio) {
        waveRatio = ratio;
        // Recomputed here because the ratio changed; it uses viewHeight from the last size change.
        waveTop = (int)(viewHeight* (1-waveRatio));
        waveAnimator = ValueAnimator.ofInt(0, waveLength);
        waveAnimator.setDuration(1000);//水波移动多少个宽度的时间，值越大速度越慢
        // Five repeats mean six one-second passes, so the wave moves for about six seconds.
        waveAnimator.setRepeatCount(5);//水波动画次数
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setWaveOffset(WaveBezierView.this, (int) valueAnimator.getAnimatedValue());
                invalidate();//重绘
            }
        });
        waveAnimator.start();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        //在指定的区域绘制
        int saveCount = canvas.saveLayer(0, 0, layerWidth, layerHeight, null, Canvas.ALL_SAVE_FLAG);
        // wavePath is created in onSizeChanged, so drawing needs a size change first. reset clears
        // the curves from the previous frame.
        wavePath.reset();
        wavePath.moveTo(-waveLength + waveOffset, waveTop);//从左侧一个波长之外开始
        for (int i = 0; i < waveCount; i++) {
            // Each iteration spans one wavelength. This curve dips 10px below waveTop to the
            // half-wave point, and the next rises 10px above it back to waveTop. With waveLength
            // 100 and offset 0, iteration 0 runs from x=-100 through -50 to 0.
            wavePath.quadTo(-waveLength * 3 / 4 + i * waveLength + waveOffset, waveTop + 10, -waveLength / 2 + i * waveLength + waveOffset, waveTop);
            wavePath.quadTo(-waveLength / 4 + i * waveLength + waveOffset, waveTop - 10, i * waveLength + waveOffset, waveTop);
        }

        // Drops to the bottom corners and closes the path, so the fill covers everything below the
        // wave line.
        wavePath.lineTo(viewWidth, viewHeight);
        wavePath.lineTo(0, viewHeight);
        wavePath.close();
        canvas.drawPath(wavePath, paint);

        // DST_IN keeps the wave already in the layer only where the mask is opaque; the mask is
        // stretched over the whole view through dstRect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, srcRect, dstRect, paint);
        // Cleared so the next frame's wave path draws normally with the shared paint.
        paint.setXfermode(null);

        // Composites the masked layer back onto the canvas.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired size is the ring width on both sides plus padding, before resolveSize applies
        // the parent's limits.
        int w = waveMargin*2 + getPaddingLeft() + getPaddingRight();
        int h = waveMargin*2 + getPaddingTop() + getPaddingBottom();
        int width = resolveSize(w,widthMeasureSpec);
        int height = resolveSize(h,heightMeasureSpec);
        // The square uses the smaller side. For example, a resolved 300x400 with 10px padding on
        // every side gives 300, edgePadding 10 and waveMargin 140.
        int defaultWH = Math.min(width,height);
        layerWidth = layerHeight = defaultWH;
        edgePadding = Math.min(Math.min(getPaddingLeft(), getPaddingRight()),Math.min(getPaddingTop(), getPaddingBottom()));
        waveMargin = (defaultWH - edgePadding*2)/2;
        setMeasuredDimension(defaultWH, defaultWH);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wavePath = new Path();

        viewHeight = h;
        viewWidth = w;
        // startWave sets waveTop from a new ratio too. For example, h=200 and ratio 0.35 give
        // waveTop=130.
        waveTop = (int)(h* (1-waveRatio)); //h*(1-进度)
        // Integer division happens before 1.5 is added. w=250 gives 2+1.5=3.5, which rounds to 4
        // waves; they span from x=-100 to 300 plus the offset, covering the width while shifted.
        waveCount = (int) Math.round(w / waveLength + 1.5); //波纹的个数
        //要裁剪的图片区域,注意Rect(0,0,w,h) 这里w,h是控制区域大小而已
        srcRect = new Rect(0,0,maskBitmap.getWidth(),maskBitmap.getHeight());
        //放置图片的位置
        dstRect = new Rect(0,0,viewWidth,viewHeight);
    }
}
