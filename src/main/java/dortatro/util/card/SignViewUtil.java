package dortatro.util.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SignViewUtil extends View{

	public SignViewUtil(Context context) {
		super(context);
		init();
	}
	public SignViewUtil(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public SignViewUtil(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// 최소 가로 크기
	private final int MIN_WIDTH = 128;
	// 최소 세로 크기
	private final int MIN_HEIGHT = 64;
	// 버택스 데이터 배열
	private ArrayList<Vertex> mVertex;
	// 사인 여부
	private boolean mIsDraw = false;
	// 펜 설정
	private Paint mPen;
	// 배경색 설정
	private Paint mBackground;
	
	private class Vertex 
	{
		float x;
		float y;
		boolean draw;
		
		Vertex(float _x, float _y, boolean _draw)
		{
			this.x = _x;
			this.y = _y;
			this.draw = _draw;
		}
	}
	
	private void init()
	{
		mVertex = new ArrayList<Vertex>();
		// 펜 설정
		mPen = new Paint();
		mPen.setColor(Color.BLACK);
		mPen.setStrokeWidth(3);
		mPen.setAntiAlias(true);

		// 배경색 설정
		mBackground = new Paint();
		mBackground.setColor(Color.WHITE);
	}
	
	// 구현 버택스 내역 구성하기(이게 화면 그리기)
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// 갱신이 필요한 부분만 다시 그리기 위해 갱신범위확인
		Rect area = canvas.getClipBounds();
		// 배경
		canvas.drawRect(0, 0, getWidth(), getHeight(), mBackground);
		// 라인
		for(int loop=0;loop<mVertex.size();loop++)
		{
			// 라인 구분 선 표시여부 확인
			if(mVertex.get(loop).draw)
			{
				// 갱신 부분에 해당되는 내용만 다시 그리기
				if(Rect.intersects(area, getLineRect(loop)))
					canvas.drawLine(mVertex.get(loop - 1).x, 
							mVertex.get(loop - 1).y, 
							mVertex.get(loop).x, 
							mVertex.get(loop).y, 
							mPen);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MIN_WIDTH;
		int viewHeight = MIN_HEIGHT;
		// 레이아웃에 View크기 설정시 처리
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		switch(widthMode)
		{
		case MeasureSpec.AT_MOST:
			viewWidth = Math.min(widthSize, viewWidth);
			break;
		case MeasureSpec.UNSPECIFIED: // 크기 제한이 없으면 최소 크기
			break;
		case MeasureSpec.EXACTLY:
			viewWidth = widthSize;
			break;
		}
		// 레이아웃에 View크기 설정시 처리
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		switch(heightMode)
		{
		case MeasureSpec.AT_MOST:
			viewHeight = Math.min(heightSize, viewHeight);
			break;
		case MeasureSpec.UNSPECIFIED: // 크기 제한이 없으면 최소 크기
			break;
		case MeasureSpec.EXACTLY:
			viewHeight = heightSize;
			break;
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}	
	
	public void clear()
	{
		mVertex.clear();
		mIsDraw = false;
		invalidate();
	}
	
	public boolean IsDraw()
	{
		return mIsDraw;
	}
	
	// 사인 내용을 bitmap으로 가져오기
	@SuppressLint("WrongCall")
	public Bitmap getSign()
	{
		// bitmap만들기
		Bitmap bmpSign = Bitmap.createBitmap(getWidth(), 
				getHeight(), Bitmap.Config.ARGB_8888);
		// bitmap에 canvas 사인내용 그리기
		Canvas drawCanvas = new Canvas(bmpSign);
		// canvas에 사인이미지를 화면 drawing해서 등록
		this.onDraw(drawCanvas);
		return bmpSign;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		// 처음 나타나는 버택스
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mVertex.add(new Vertex(event.getX(), event.getY(), false));
			invalidate();
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// 이전 버택스에서 현재 버택스와 연결선 내용 구성하기 (지운 뒤 첫 버택스는 시작점)
			mVertex.add(new Vertex(event.getX(), event.getY(), !mVertex.isEmpty()));
			mIsDraw = true;
			invalidate();
		}
		else
			ret = false;
		
		return ret;
	}
	public void setPenColor(int color)
	{
		mPen.setColor(color);
		invalidate();
	}
	@Override
	public void setBackgroundColor(int color)
	{
		mBackground.setColor(color);
		invalidate();
	}
	public int getPenColor()
	{
		return mPen.getColor();
	}
	public int getBackgroundColor()
	{
		return mBackground.getColor();
	}
	private Rect getLineRect(int index)
	{
		Rect rectVertex = new Rect();
		Vertex prev = mVertex.get(index - 1);
		Vertex now = mVertex.get(index);
		
		rectVertex.set(
				(int)Math.min(now.x, prev.x) - 2, 
				(int)Math.min(now.y, prev.y) - 2, 
				(int)Math.max(now.x, prev.x) + 3, 
				(int)Math.max(now.y, prev.y) + 3);

		return rectVertex;
	}
}
