/*
 * Shows its image clipped to a circle, with an outer edge oval and a progress arc drawn over it.
 * initialize reads stroke widths, colors and the maximum from attributes by index and configures
 * both Paints once. setProgress caps and stores the value and invalidates; onDraw clips the canvas
 * to an oval inset by the progress stroke, lets ImageView draw the image, restores the canvas,
 * then strokes the edge and an arc starting at the top whose sweep is curProgress/maxProgress of
 * 360 degrees.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.fentelin.udrive.R;

/**
 * 圆圈进度条ImageView控件</br>
 * 支持带边且不带底色的圆圈</br>
 */
public class CircleProgressImageView extends ImageView{
    /****************************************** 控件属性 ************************************/
    private int borderWidth = 6; // 进度条宽度
    private int borderColor = Color.argb(0, 54,134,255); // 进度条颜色
    private int edgeWidth = 1; // 外边框宽度
    private int edgeColor = Color.argb(0, 54,134,255); // 外边框顔色
    private int maxProgress = 100; // 最大进度数

    /****************************************** 变量 ************************************/
    private float imageWidth,imageHeight;
    private int curProgress = 0; // 当前进度数
    private Paint borderPaint = new Paint(); // 进度条画笔
    private Paint edgePaint = new Paint();// 外边框画笔
    private RectF controlRect = new RectF(); // 控件矩形
    private Path ovalPath = new Path();
    
    /**
     * Grows the clip oval by half a pixel per side, so the image edge reaches slightly under the
     * inner part of the progress stroke.
     */
    private static final float OFFSET = 0.5f; // 图片裁剪区域向外扩展的偏移量
    
    /**
     * 构造函数
     * @param context
     */
	public CircleProgressImageView(Context context) {
		this(context,null);
	}

	/**
	 * 构造函数 
     * 注意：控件的大小必须是一个正方形，也就是宽和高一样才行
	 * @param context
	 * @param attrs
	 */
	public CircleProgressImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public CircleProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs); // 初始化
    }
	
	/**
	 * 初始化
	 * @param attrs
	 */
	private void initialize(AttributeSet attrs){
		// 读取定义的属性
		if(attrs != null){
			// 按styleable中的属性下标读取
			TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressImageView);
			// Indices follow R.styleable.CircleProgressImageView, whose order differs from the
			// frame layout's styleable.
			borderWidth = array.getDimensionPixelSize(1, 6); // 其实这里获取到的是像素值，并非是dp值
			borderColor = array.getColor(0, Color.argb(0, 54,134,255));	
			edgeWidth = array.getDimensionPixelSize(3, 1);
			edgeColor = array.getColor(2, Color.argb(0, 54,134,255));
			maxProgress = array.getInteger(4, 100);
			array.recycle();// 回收资源
		}		
		// 定义进度条画笔
		borderPaint.setColor(borderColor);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setStyle(Paint.Style.STROKE);
		// 定义外边框画笔
		edgePaint.setColor(edgeColor);
		edgePaint.setAntiAlias(true) ;
		edgePaint.setStrokeWidth(edgeWidth);
		edgePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * 设置进度
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Only values above maxProgress are capped; negative values are kept as given.
		curProgress = progress > maxProgress? maxProgress:progress;
		invalidate();// 重绘view
	}
	
	/**
	 * 获取当前进度数
	 * @return
	 */
	public int getProgress(){
		return curProgress;
	}
	
	/**
	 * 获取最大进度数
	 * @return
	 */
	public int getMaxProgress(){
		return maxProgress;
	}
	
	/**
	 * 计算图片控件最大显示大小
	 */
	private void calculateMaxInnerRectangleWidth(){
		// 获取控件宽度和高度
		int width = getWidth();
		int height = getHeight();
		// 圆内接正方形的边长约为直径的1/1.414，再减去两倍边框宽度
		imageWidth = (int)(width/1.414f)-borderWidth*2;
		imageHeight = (int)(height/1.414f)-borderWidth*2;
	}
	
	/**
	 * 为控件指定大小
	 * @param widthMeasureSpec 宽度
	 * @param heightMeasureSpec 高度
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override  
    protected void onDraw(Canvas canvas) {
		// The save count is kept so restoreToCount removes the clip before the ring is drawn;
		// otherwise the edge and arc, which lie outside the inset oval, would be cut away.
		int count = canvas.getSaveCount();
        canvas.save();
        // 设置图片显示区域，四个顶点
        controlRect.set(borderWidth-OFFSET, borderWidth-OFFSET, getWidth()-borderWidth+OFFSET, getHeight()-borderWidth+OFFSET);
        // 将图片裁剪为圆形后绘制
        ovalPath.reset();
        // Example: a 100-pixel view with borderWidth 6 clips to an oval spanning 5.5 to 94.5, just
        // inside the 0 to 6 band covered by the progress stroke.
        ovalPath.addOval(controlRect, Path.Direction.CW);
        canvas.clipPath(ovalPath);
        // ImageView draws the drawable under the active clip, so only the part inside the oval
        // appears.
        super.onDraw(canvas) ;  
        // Edge and progress strokes are inset by half their widths, and the arc starts at -90, so
        // 50 of 100 sweeps 180 degrees clockwise from top to bottom.
        canvas.restoreToCount(count);
        // 定义外边矩形
        controlRect.set(edgeWidth/2, edgeWidth/2, getWidth()-edgeWidth/2, getHeight()-edgeWidth/2);
        // 画边框
        canvas.drawOval(controlRect, edgePaint);
        // 定义进度条矩形
        controlRect.set(borderWidth/2, borderWidth/2, getWidth()-borderWidth/2, getHeight()-borderWidth/2);
        // 计算当前进度所占角度
        int sweepAngle = (int)((float)curProgress/maxProgress*360f);
        // 画进度条
        canvas.drawArc(controlRect, -90, sweepAngle, false, borderPaint);
	}
}
