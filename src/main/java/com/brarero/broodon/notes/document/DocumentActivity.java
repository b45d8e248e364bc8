/*
 * Timeline screen for saved notes. initData loads every note from DocumentService and
 * createYearLayout rebuilds the container, adding a year header whenever the year changes and a
 * day row per note. Delete asks for confirmation and then reloads. Add and edit both open
 * DocumentAddActivity under the same request code, and the screen reloads when that screen reports
 * a change. isAddDocument records that something changed. Leaving by the title button or the back
 * key returns RESULT_OK with that flag so the caller can refresh.
 */
package com.brarero.broodon.notes.document;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.CustomDialog;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.service.DocumentService;
import com.brarero.util.CommonUtil;
import com.brarero.util.IntervalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DocumentActivity extends Activity {


	List<DocumentVO> list = new ArrayList<DocumentVO>();
	/**
	 * Set by a confirmed delete or by the editor's result, and read when leaving to decide whether
	 * to return a result.
	 */
	Boolean isAddDocument = false;
	public static final int ADD_DOCUMENT = 0X001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document);
		((TextView) findViewById(R.id.tv_top_title)).setText("笔记");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// When nothing changed no result is set, so the caller gets the default cancelled
				// result.
				if(isAddDocument) {
					Intent intent = new Intent();
					intent.putExtra("isAddDocument", true);
					DocumentActivity.this.setResult(Activity.RESULT_OK, intent);
				}
				DocumentActivity.this.finish();
			}
		});
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first back press (repeat count 0) finishes, so holding the key does not repeat
		// it; every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				(event.getRepeatCount() == 0)) {
			if(isAddDocument) {
				Intent intent = new Intent();
				intent.putExtra("isAddDocument", true);
				DocumentActivity.this.setResult(Activity.RESULT_OK, intent);
			}
			DocumentActivity.this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Relies on the order of the loaded list. For example, two notes on one day followed by one
	 * from an earlier year give: header, row, row with its date hidden, header, row.
	 */
	public void createYearLayout() {
		LinearLayout docRootLayout = (LinearLayout) findViewById(R.id.docRootLayout);
		docRootLayout.removeAllViews();
		// The -1 start values never match a Calendar field, so the first note always gets a year
		// header and a visible date.
		int year = -1;
		int month = -1;
		int date = -1;
		ArrayList<View> viewList = new ArrayList<>();
		for(int i = 0; i < list.size(); i++) {
			final DocumentVO documentVO = list.get(i);

			String docDateStr = documentVO.getCreateDate();
			Calendar calendar = Calendar.getInstance();
			Date d  = null;
			// Parsing with the dash pattern is tried first, and any exception from it or from
			// setTime falls back to the second pattern, whose call is outside the try.
			try {
				d = CommonUtil.formateToDate(docDateStr, "yyyy-MM-dd HH:mm:ss");
				calendar.setTime(d);
			} catch (Exception e) {
				e.printStackTrace();
				d = CommonUtil.formateToDate(docDateStr, "yyyy年MM月dd日 HH:mm:ss");
				calendar.setTime(d);
			}
			if( year != calendar.get(Calendar.YEAR)) {
				View yearLayout = View.inflate(this, R.layout.image_browse_year_view, null);
				TextView yearTextView = (TextView) yearLayout.findViewById(R.id.yearTextView);
				yearTextView.setText(calendar.get(Calendar.YEAR) + "年");
				viewList.add(yearLayout);
			}
			View dayLayout = View.inflate(this, R.layout.document_browse_day_view, null);
			// Same month and day as the previous note: the date label and dot are made INVISIBLE,
			// which keeps their space so the rows stay aligned. Otherwise the spacer view is shown
			// to separate the days.
			if(month == calendar.get(Calendar.MONTH) && date == calendar.get(Calendar.DATE)) {
				TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
				ImageView dateYuanImageView = (ImageView) dayLayout.findViewById(R.id.date_yuan);
				dateTextView.setVisibility(View.INVISIBLE);
				dateYuanImageView.setVisibility(View.INVISIBLE);
			}else {
				View emptyLinearLayout = dayLayout.findViewById(R.id.emptyLinearLayout);
				emptyLinearLayout.setVisibility(View.VISIBLE);
			}

			TextView dateTextView = (TextView) dayLayout.findViewById(R.id.dateTextView);
			// Set even when the label was hidden above.
			dateTextView.setText(IntervalUtil.getIntervalMonthDate(d.getTime()));

			TextView timeTextView = (TextView) dayLayout.findViewById(R.id.timeTextView);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			timeTextView.setText(format.format(new Date(calendar.getTimeInMillis())));

			TextView descTextView = (TextView) dayLayout.findViewById(R.id.descTextView);
			descTextView.setText(documentVO.getDocDesc());
			viewList.add(dayLayout);

			ImageView tv_delete = (ImageView) dayLayout.findViewById(R.id.tv_delete);
			// documentVO is final per iteration, so each row's delete and edit buttons act on
			// their own note.
			tv_delete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					deleteDocument(documentVO.getDocId());
				}
			});

			ImageView iv_edit = (ImageView) dayLayout.findViewById(R.id.iv_edit);
			iv_edit.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					editDocument(documentVO);
				}
			});
			// Saved only after the row is built, so the next iteration compares against this note.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			date = calendar.get(Calendar.DATE);
		}

		// Views are collected first and then added in the same order they were built.
		for(int j = 0; j < viewList.size(); j++) {
			docRootLayout.addView(viewList.get(j));
		}
	}

	public void deleteDocument(final int documentId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppContext appContext = (AppContext) getApplicationContext();
				// The list is reloaded right after the delete, and the flag is set so the caller
				// is told to refresh.
				DocumentService.deleteDocument(appContext.getDatabase(), documentId);
				initData();
				isAddDocument = true;
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		builder.create().show();
	}

	public void editDocument(DocumentVO documentVO) {
		Intent intent = new Intent(this, DocumentAddActivity.class);
		Bundle bundle = new Bundle();
		// The whole note is passed serialized, and the editor reads its id and text from it.
		bundle.putSerializable("documentVO", documentVO);
		intent.putExtras(bundle);
		startActivityForResult(intent, DocumentActivity.ADD_DOCUMENT);
	}

	public void initData()
	{
		AppContext appContext = (AppContext) getApplicationContext();
		// Replaces the list and rebuilds every view, so calling this again after any change is
		// enough to refresh.
		list = DocumentService.getDocumentList(appContext.getDatabase());
		createYearLayout();
	}

	public void addDocument(View view) {
		Intent intent = new Intent(this,DocumentAddActivity.class );
		startActivityForResult(intent, DocumentActivity.ADD_DOCUMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Add and edit share ADD_DOCUMENT. The flag takes the editor's value, and the editor only
		// returns RESULT_OK together with true, after saving.
		if(resultCode == Activity.RESULT_OK && requestCode == DocumentActivity.ADD_DOCUMENT) {
			isAddDocument = data.getExtras().getBoolean("isAddDocument");
			if(isAddDocument) {
				initData();
			}
		}
	}
}
