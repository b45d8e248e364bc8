/*
 * Editor for a single note. It edits an existing note when launched with a serialized documentVO
 * extra, and otherwise creates a new one. save rejects empty text with a toast. It then updates or
 * inserts the note stamped with the current date-time and returns RESULT_OK with isAddDocument
 * true. The title button closes without setting a result.
 */
package com.brarero.broodon.notes.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.service.DocumentService;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;

public class DocumentAddActivity extends Activity {

	/**
	 * -1 means a new note, and it is replaced by the existing note's id once the extra has been
	 * read.
	 */
	int docId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_add);
		((TextView) findViewById(R.id.tv_top_title)).setText("");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				DocumentAddActivity.this.finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// The docId check makes the prefill run once, so regaining focus later does not
			// overwrite text typed since.
			if(docId == -1) {
				if(getIntent().getSerializableExtra("documentVO") != null) {
					DocumentVO documentVO = (DocumentVO) getIntent().getSerializableExtra("documentVO");
					docId = documentVO.getDocId();
					EditText editText = (EditText) findViewById(R.id.document_desc);
					editText.setText(documentVO.getDocDesc());
				}
			}
		}
	}

	public void save(View view) {
		EditText editText = (EditText) findViewById(R.id.document_desc);
		// On empty text the screen stays open and nothing is saved.
		if(CommonUtil.isEmpty(editText.getText().toString())) {
			ToastUtil.show(this, "请编辑文档!");
		}else {
			AppContext appContext = (AppContext) getApplicationContext();
			// Which call is made depends only on whether an existing note was loaded.
			if(docId != -1) {
				DocumentService.updateDocument(appContext.getDatabase(), "", editText.getText().toString(), CommonUtil.getCurrentDateTime(), docId);
			}else {
				DocumentService.saveDocument(appContext.getDatabase(), "",editText.getText().toString(), CommonUtil.getCurrentDateTime());
			}
			Intent intent = new Intent();
			intent.putExtra("isAddDocument", true);

			DocumentAddActivity.this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}
}
