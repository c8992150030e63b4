/*
 * Draws a month calendar grid on a canvas and lets the user page between months and pick a day.
 * calculateDates turns the current year and month into the first weekday column and the day count,
 * and looks up that month's slice of the availability JSON. onDraw lays out a header row, a
 * weekday-name row and six week rows from the view's size. onTouchEvent maps a tap back through
 * the same cell arithmetic to a day. The draw pass stores cell sizes in fields that the touch
 * handler reads, so hit testing follows the last drawn size.
 */
package nl.jalsatia.social.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;

import org.json.JSONObject;

public class CalendarView extends View {
	/**
	 * Seven rows below the header: one for the weekday names and six for weeks, enough for a
	 * 31-day month starting on Sunday (column 6 + 30 = 36, which falls in row 6).
	 */
	private static final int ROW_COUNT = 7;
	private static final int COL_COUNT = 7;
	private static final SimpleDateFormat headerDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
	/**
	 * Column labels with Monday first; column 0 is Monday, matching firstDayCol.
	 */
	private static final String[] dayNames = {"M", "D", "W", "D", "V", "Z", "Z"};
	/**
	 * Indexed by a day's "a" value, so that value must be 0, 1 or 2; days without an entry use 0.
	 */
	private static final int[] availabilityColors = {Color.DKGRAY, Color.parseColor("#FF9900"), Color.GREEN};
	
	private Paint paint;
	private float cellWidth;
	private float cellHeight;
	private int width;
	private int dayOfWeekStart; // 1 = zo, 2 = ma, 3=di, 4=wo, 5=do, 6=vr, 7=za

	private int year;
	private int month;
	private float headerHeight;
	private int daysInMonth;
	private int firstDayCol;
	private int height;
	private Calendar selectedDate;
	
	/**
	 * Expected nesting is year string, then month string counted from 1, then day string, each day
	 * holding an "a" integer, e.g. availabilityJson["<year>"]["3"]["15"].a for the 15th of March.
	 */
	private JSONObject availabilityJson;
	/**
	 * The shown month's slice of availabilityJson, or null when the year or month level is
	 * missing; rebuilt by calculateDates.
	 */
	private JSONObject monthAvailabilityJson;
	private Calendar startDate;

	
	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Calendar getSelectedDate() {
		return selectedDate;
	}
	
	/**
	 * Replacing the data recomputes the shown month's slice, which also triggers a redraw.
	 */
	public void setAvailability(JSONObject availability) {
		availabilityJson = availability;
		
		calculateDates();
	}
	
	private void init() {
		paint = new Paint();
		
		Calendar cal = Calendar.getInstance();
		// Only year and month are kept from this instance; calculateDates rebuilds the
		// first-of-month date from them.
		cal.set(Calendar.DATE, 1);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		
		calculateDates();
	}

	private void calculateDates() {
		startDate = Calendar.getInstance();
		startDate.set(year, month, 1);
		dayOfWeekStart = startDate.get(Calendar.DAY_OF_WEEK);
		daysInMonth = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Converts Calendar's Sunday-first weekday (Sunday = 1) into a Monday-first column: Monday
		// (2) gives 0, Wednesday (4) gives 2, Sunday gives 6.
		firstDayCol = dayOfWeekStart == Calendar.SUNDAY ? 6 : dayOfWeekStart -2;
		
		// Cleared first so a month without data never keeps the previous month's slice.
		monthAvailabilityJson = null;
		if (availabilityJson != null) {
			JSONObject yearAvailabilityJson = availabilityJson.optJSONObject(year + "");
			if (yearAvailabilityJson != null) {
				// month is 0-based as in Calendar, while the JSON keys count months from 1.
				monthAvailabilityJson = yearAvailabilityJson.optJSONObject((month + 1) + "");
			}
		}
		// Schedules onDraw, which reads the fields computed above.
		invalidate();
	}
	
	private void prevMonth() {
		month--;
		// Wraps January back to December of the previous year.
		if (month < 0) {
			month = 11;
			year--;
		};
		calculateDates();
	}
	
	private void nextMonth() {
		month++;
		// Wraps December forward to January of the next year.
		if (month >= 12) {
			month = 0;
			year++;
		};
		calculateDates();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawGraphOnCanvas(canvas);
	}

	protected synchronized void drawGraphOnCanvas(Canvas pCanvas) {
		Rect bounds = new Rect();
		
		width = getWidth();
		height = getHeight();
		// Integer division: an 800 px high view gives a 100 px header, and the remaining 700 px
		// split into seven 100 px rows.
		headerHeight = height / (ROW_COUNT+1);
		cellWidth = width / (float)COL_COUNT;
		cellHeight = ((height - headerHeight)/ (float)ROW_COUNT);
		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		// background
		pCanvas.drawRGB(255, 255, 255);
		paint.setColor(Color.DKGRAY); 
		
		// header
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 15));
		String date = headerDateFormat.format(startDate.getTime());
		// Capitalises the first letter, since month names in some locales are lowercase.
		date = date.substring(0,1).toUpperCase(Locale.getDefault()) + date.substring(1);
		paint.getTextBounds(date, 0, date.length(), bounds);
		// Adding half the text height to the centre line places the baseline so the text sits
		// roughly centred vertically.
		pCanvas.drawText(date, width/2, headerHeight/2 + bounds.height()/2 , paint);
		
		// outline
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Paint.Style.STROKE);
		pCanvas.drawRect(0, 0, width, height, paint);
		// Line under the weekday-name row, separating it from the week rows.
		pCanvas.drawLine(0, headerHeight + cellHeight, width, headerHeight + cellHeight, paint);
		
		// next/prev buttons
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.FILL);
		float arrowSize = ViewHelper.scaleDPtoPixel(getContext(), 18);
		
		Path arrowPrev = new Path();
		// The triangles are centred in the first and last column widths; onTouchEvent treats those
		// header areas as the previous and next buttons.
		arrowPrev.moveTo(cellWidth/2+arrowSize/2, cellHeight/2 - arrowSize/2);
		arrowPrev.lineTo(cellWidth/2+arrowSize/2, cellHeight/2 + arrowSize/2);
		arrowPrev.lineTo(cellWidth/2-arrowSize/2, cellHeight/2);
		arrowPrev.close();
		pCanvas.drawPath(arrowPrev, paint);

		Path arrowNext = new Path();
		arrowNext.moveTo(width-cellWidth/2-arrowSize/2, cellHeight/2 - arrowSize/2);
		arrowNext.lineTo(width-cellWidth/2-arrowSize/2, cellHeight/2 + arrowSize/2);
		arrowNext.lineTo(width-cellWidth/2+arrowSize/2, cellHeight/2);
		arrowNext.close();
		pCanvas.drawPath(arrowNext, paint);

		// column names
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 18));
		for (int col = 0; col < dayNames.length; col++) {
			paint.getTextBounds(dayNames[col], 0, dayNames[col].length(), bounds);
			pCanvas.drawText(dayNames[col], cellWidth/2+col*cellWidth, headerHeight + cellHeight/2 + bounds.height()/2, paint);
		}
		
		// preset selected date cell
		Cell selectedCell = getCellForSelectedDate();
		if (selectedCell != null) {
			L.i("Selected cell " + selectedCell.col + "x" + selectedCell.row);
		}
		// numbers
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 18));
		
		paint.getTextBounds("1", 0 , 1, bounds);
		for (int day = 1; day <= daysInMonth; day++) {
			// Day 1 sits at firstDayCol in row 1; for example, with firstDayCol 2, day 10 gives
			// offset 11, so column 4 and row 2.
			int col = (firstDayCol + day - 1) % COL_COUNT;
			int row = ((firstDayCol + day - 1) / COL_COUNT) + 1;
			
			float xcenter = col*cellWidth + cellWidth/2;
			float ycenter = headerHeight + row*cellHeight + cellHeight/2;

			JSONObject dayAvailabilityJson = null;
			if (monthAvailabilityJson != null) {
				dayAvailabilityJson = monthAvailabilityJson.optJSONObject(day + "");
			}
			int availability = 0;
			if (dayAvailabilityJson != null) {
				availability = dayAvailabilityJson.optInt("a", 0);
			}

			paint.setColor(availabilityColors[availability]);
	
			if (selectedCell != null && selectedCell.col == col && selectedCell.row == row) {
				// Selected	
				L.i("Setting selected colors and fill rect");
				paint.setColor(Color.GRAY);
				paint.setStyle(Paint.Style.FILL);
				// The selected day gets a gray filled cell and white text instead of its
				// availability colour.
				pCanvas.drawRect(xcenter - cellWidth/2, ycenter - cellHeight/2, xcenter + cellWidth/2, ycenter + cellHeight/2, paint);
				paint.setColor(Color.WHITE);
			}			
			pCanvas.drawText(day + "", xcenter, ycenter + bounds.height()/2, paint);
		}
	}
	
	private Cell getCellForPosition(float x, float y) {
		
		Cell cell = null;
		// Taps in the header give no cell; rows count from just below the header, so row 0 is the
		// weekday-name row.
		if (y > headerHeight) {
			// click was in date cells
			int col = (int)Math.floor((x) / cellWidth);
			int row = (int)Math.floor((y-headerHeight) / cellHeight);
			cell = new Cell(col, row);
		} 
		return cell;
	}
	
	private int getDayForCell(int col, int row) {
		// Inverse of the draw formula: column 4, row 2 with firstDayCol 2 gives 4 + 1 + 7 - 2 =
		// 10. The weekday row and leading or trailing blank cells fall outside 1..daysInMonth and
		// yield 0.
		int day = col + 1 + ((row-1) * COL_COUNT) - firstDayCol;
		if (day < 1 || day > daysInMonth) {
			// empty cell
			day = 0;
		}
		return day;
	}

	private Cell getCellForSelectedDate() {
		if (selectedDate != null) {
			int selectedYear = selectedDate.get(Calendar.YEAR);
			int selectedMonth = selectedDate.get(Calendar.MONTH);
			int day = selectedDate.get(Calendar.DAY_OF_MONTH);
			
			if (selectedYear == year && selectedMonth == month) {
				return getCellForDayOfSelectedMonth(day);
			}
		}
		return null;
	}
	
	/**
	 * Uses the same arithmetic as the draw loop, so the selected cell matches where its number is
	 * drawn.
	 */
	private Cell getCellForDayOfSelectedMonth(int day) {
		int row = ((firstDayCol + day - 1) / COL_COUNT) + 1;
		int col = (firstDayCol + day - 1) % COL_COUNT;
		return new Cell(col, row);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Cell cell;
		int day;
		
		float x = event.getX();
		float y = event.getY();

		// Only ACTION_UP acts; every other action falls through to returning true.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			// The first and last cell widths of the header act as the previous and next month
			// buttons.
			if (x < cellWidth && y < headerHeight) {
				prevMonth();
			} else if (x > width - cellWidth && y < headerHeight) {
				nextMonth();
			} else if (y > headerHeight) {
				cell = getCellForPosition(x, y);
				if (cell != null) {
					day = getDayForCell(cell.col, cell.row); 
					if (day > 0) {
						JSONObject dayAvailabilityJson = null;
						if (monthAvailabilityJson != null) {
							dayAvailabilityJson = monthAvailabilityJson.optJSONObject(day + "");
						}
						int availability = 0;
						if (dayAvailabilityJson != null) {
							availability = dayAvailabilityJson.optInt("a", 0);
						}
						// A day is selected only when it has an entry with availability above
						// zero; otherwise the earlier selection stays, though the view is redrawn
						// anyway.
						if (dayAvailabilityJson!= null && availability > 0) {
							selectedDate = Calendar.getInstance();
							selectedDate.set(year, month, day);
						}
						invalidate();
					}
				}
			}
			break;
		}
		
		// Returning true for every event, including ACTION_DOWN, keeps this view receiving the
		// rest of the gesture so ACTION_UP arrives.
		return true;
	}
	
	/**
	 * Grid coordinates: row 1 is the first week row.
	 */
	private class Cell {
		public int row;
		public int col;

		public Cell(int pcol, int prow) {
			row = prow;
			col = pcol;
		}
	}

}
