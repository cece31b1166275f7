/*
 * Draws a circular progress ring around a frame that holds an inflated container with an image and
 * a caption. initialize reads stroke widths, colors, the maximum and the starting image and text
 * from attributes, and sets up both Paints once. Each measure pass turns the measured size into
 * padding that pushes the children into the square inscribed in the circle. Each draw pass strokes
 * a full edge oval and then a progress arc whose sweep comes from curProgress and maxProgress, and
 * setProgress invalidates so the next draw shows the new value.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udrive.R;

/**
 * 圆圈进度条FrameLayout控件</br>
 * 支持带边且不带底色的圆圈</br>
 * 内部包含一个ImageView组件和一个TextView组件</br>
 */
public class CircleProgressFrameLayout extends FrameLayout{
    /****************************************** 控件属性 ************************************/
    private int borderWidth = 6; // 进度条宽度
    /**
     * Alpha is 0, so this default stroke color is fully transparent until an attribute supplies
     * one.
     */
    private int borderColor = Color.argb(0, 54,134,255); // 进度条颜色
    private int edgeWidth = 1; // 外边框宽度
    private int edgeColor = Color.argb(0, 54,134,255); // 外边框顔色
    private int maxProgress = 100; // 最大进度数
    private int drawableId = -1; // ImageView图片id;
    /**
     * -1 means no resource; initialize applies only ids above zero.
     */
    private int textId = -1; // TextView文字id
	
    /****************************************** 控件对象 ************************************/
    private ViewGroup layout_container; // 子组件容器
    private ImageView imageView;
    private TextView textView;

    /****************************************** 变量 ************************************/
    private int containerLeft,containerTop;
    private int curProgress = 0; // 当前进度数
    private Paint borderPaint = new Paint(); // 进度条画笔
    private Paint edgePaint = new Paint();// 外边框画笔
    private RectF controlRect = new RectF(); // 控件矩形
    
    /**
     * 构造函数
     * @param context
     */
	public CircleProgressFrameLayout(Context context) {
		this(context,null);
	}

	/**
	 * 构造函数 
     * 注意：控件的大小必须是一个正方形，也就是宽和高一样才行
	 * @param context
	 * @param attrs
	 */
	public CircleProgressFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public CircleProgressFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs); // 初始化
    }
	
	/**
	 * 初始化
	 * @param context
	 * @param attrs
	 */
	private void initialize(Context context, AttributeSet attrs){
		// 加载复合组件，它的组件属性已设置好
		View view = LayoutInflater.from(context).inflate(R.layout.view_circle_progress_framelayout, this, true); // 放置在当前view里面
		// These ids are looked up in the inflated tree, which is this view itself because
		// attachToRoot is true.
		layout_container = (ViewGroup) view.findViewById(R.id.ll_container);
		imageView = (ImageView)view.findViewById(R.id.imageView);
		textView = (TextView)view.findViewById(R.id.textView);
		// 读取定义的属性
		if(attrs != null){
			// 按styleable中的属性下标读取
			TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressFrameLayout);
			// Values are read by position in R.styleable.CircleProgressFrameLayout, so each index
			// must match that styleable's entry order; reordering the attributes would put values
			// in the wrong fields.
			borderWidth = array.getDimensionPixelSize(5, 6); // 其实这里获取到的是像素值，并非是dp值
			borderColor = array.getColor(0, Color.argb(0, 54,134,255));	
			edgeWidth = array.getDimensionPixelSize(6, 1);
			edgeColor = array.getColor(1, Color.argb(0, 54,134,255));
			maxProgress = array.getInteger(3, 100);
			drawableId = array.getResourceId(2, -1);
			textId = array.getResourceId(4, -1);
			array.recycle();// 回收资源
		}		
		if(drawableId > 0){
			imageView.setImageResource(drawableId);
		}
		if(textId > 0){
			textView.setText(textId);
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
		// 必须设置，否则view不会执行onDraw()方法
		this.setWillNotDraw(false);
	}

	/**
	 * 设置前景图片
	 * @param drawableResId
	 */
	public void setDrawableId(int drawableResId){
		imageView.setImageResource(drawableResId);
	}

	/**
	 * 设置文字显示内容
	 * @param textResId
	 */
	public void setTextId(int textResId){
		textView.setText(textResId);
	}
	
	/**
	 * 设置文字显示内容
	 * @param sequence
	 */
	public void setText(CharSequence sequence){
		textView.setText(sequence);
	}
	
	/**
	 * 设置进度
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Only the upper bound is clamped: 150 with the default maximum becomes 100, while a
		// negative value is stored unchanged.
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
	 * 计算控件内部最大矩形大小
	 */
	private void calculateMaxInnerRectangleWidth(){
		// 获取控件宽度和高度
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// 圆内接正方形的边长约为直径的1/1.414，再减去两倍边框宽度，由此得出内边距
		containerLeft = (width-((int)(width/1.414f)-borderWidth*2))/2;
		containerTop = (height-((int)(height/1.414f)-borderWidth*2))/2;
	}
	
	/**
	 * 为控件指定大小
	 * @param widthMeasureSpec 宽度
	 * @param heightMeasureSpec 高度
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The padding depends on the measured size, so it can only be computed after the
		// superclass has measured; it confines the inflated container to the inscribed square.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		calculateMaxInnerRectangleWidth(); // 计算内部边界
		setPadding(containerLeft,containerTop,containerLeft,containerTop);
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
	
	/**
	 * Both rectangles are inset by half their stroke width so the stroke, centred on the oval,
	 * stays inside the view; integer division turns an edgeWidth of 1 into an inset of 0.
	 */
	@Override  
    protected void onDraw(Canvas canvas) { 
		// The edge is drawn first so the arc lies over it; 25 of 100 gives 0.25*360 = 90 degrees,
		// swept clockwise from -90 (the top) to the right side.
		super.onDraw(canvas) ;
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
