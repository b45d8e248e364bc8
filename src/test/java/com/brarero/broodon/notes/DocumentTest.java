/*
 * Drives text notes through the list screen, the add and edit screen and the picker, with no
 * server. The first test walks one note through add, edit, pick, delete and back, and each step
 * relies on the note the previous step left. The second test checks that an empty note is refused
 * and that the picker shows its empty state when no note exists.
 */
package com.brarero.broodon.notes;

import static com.brarero.broodon.ShellScreens.back;
import static com.brarero.broodon.ShellScreens.confirm;
import static com.brarero.broodon.ShellScreens.follow;
import static com.brarero.broodon.ShellScreens.shows;
import static com.brarero.broodon.ShellScreens.tap;
import static com.brarero.broodon.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.notes.document.DocumentActivity;
import com.brarero.broodon.notes.document.DocumentAddActivity;
import com.brarero.broodon.notes.document.DocumentSelectActivity;
import com.brarero.broodon.talk.VO.DocumentVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Text notes. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	@Test
	public void addEditPickAndDeleteANote() {
		DocumentActivity list = Robolectric.buildActivity(DocumentActivity.class).setup().get();
		tap(list, "写笔记");
		DocumentAddActivity add = follow(list, DocumentAddActivity.class);
		type(add, R.id.document_desc, "买花");
		tap(add, "保存");
		back(list, add);
		assertTrue(shows(list, "买花"));

		// There is only one note, so the single iv_edit found on the list belongs to it and opens
		// the editor prefilled with its text.
		list.findViewById(R.id.iv_edit).performClick();
		DocumentAddActivity edit = follow(list, DocumentAddActivity.class);
		assertEquals("买花", ((EditText) edit.findViewById(R.id.document_desc)).getText().toString());
		type(edit, R.id.document_desc, "买玫瑰");
		tap(edit, "保存");
		back(list, edit);
		assertTrue(shows(list, "买玫瑰"));
		// The edit replaced the text instead of adding a second note.
		assertFalse(shows(list, "买花"));

		// A picker built fresh still finds the edited note, so notes persist beyond the list
		// screen; tapping row 0 ends it with RESULT_OK and the note as the documentVO extra.
		DocumentSelectActivity select = Robolectric.buildActivity(DocumentSelectActivity.class).setup().get();
		shadowOf((ListView) select.findViewById(R.id.documentListView)).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		DocumentVO picked = (DocumentVO) shadowOf(select).getResultIntent().getSerializableExtra("documentVO");
		assertEquals("买玫瑰", picked.getDocDesc());

		list.findViewById(R.id.tv_delete).performClick();
		// The delete happens only after the dialog is confirmed.
		confirm();
		assertFalse(shows(list, "买玫瑰"));
		tap(list, "返回");
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Leaving the list reports isAddDocument true even though the only note was deleted by
		// then.
		assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("isAddDocument", false));
	}

	@Test
	public void emptyTextIsRefusedAndThePickerSaysThereIsNothing() {
		DocumentAddActivity add = Robolectric.buildActivity(DocumentAddActivity.class).setup().get();
		tap(add, "保存");
		assertEquals("请编辑文档!", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		DocumentSelectActivity select = Robolectric.buildActivity(DocumentSelectActivity.class).setup().get();
		// Nothing was saved in this test, so the picker shows noneData.
		assertEquals(View.VISIBLE, select.findViewById(R.id.noneData).getVisibility());
	}
}
