/*
 * Checks that a music list row swaps its play button for a stop button while a track plays, and
 * swaps back once the track completes. Two songs are saved through MusicService into the app's
 * database before MusicActivity is built, so the list has rows to show. The shadow media player
 * reports every clip as 3000 ms long, so advancing the clock 4000 ms lets playback finish.
 */
package com.brarero.broodon.talk.music;

import static com.brarero.broodon.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.talk.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** The music list: the entry that played gets its play button back when its track ends. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

	@Test
	public void anEntryThatPlayedToTheEndShowsPlayAgain() throws Exception {
		// MediaInfo takes a duration and a preparation delay, so every source is 3000 ms long and
		// prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDatabase();
		for (String name : new String[] {"晨曲", "夜曲"}) {
			File song = new File(app.getFilesDir(), name + ".mp3");
			// An empty file is enough; it only gives the saved entry a path that exists on disk.
			song.createNewFile();
			MusicService.saveMusic(db, song.getAbsolutePath(), name, name, "", "2024-01-01 08:00:00");
		}
		MusicActivity list = Robolectric.buildActivity(MusicActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.musicRootLayout);
		View first = null;
		// This skips children of the root layout that hold no play button, and stops at the first
		// song row.
		for (int i = 0; first == null; i++) {
			first = rows.getChildAt(i).findViewById(R.id.bt_list_play) == null ? null : rows.getChildAt(i);
		}
		View play = first.findViewById(R.id.bt_list_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.bt_list_stop).getVisibility());
		// 4000 ms is past the 3000 ms duration, so the completion callback has fired by the next
		// assertion.
		idleFor(4000);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.bt_list_stop).getVisibility());
	}
}
