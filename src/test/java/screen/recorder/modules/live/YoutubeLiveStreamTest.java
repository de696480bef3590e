/*
 * Runs a whole YouTube live session under Robolectric, plus two chat-window races. The first test
 * feeds silent microphone input through ShadowAudioRecord and an AAC encoder through
 * ShadowMediaCodec, then grants screen capture. It waits for the broadcast to go live and for
 * sound to reach the ingest. It then uses the floating menu to open chat, exchange messages, mute,
 * and end the live. The other tests show and hide the chat window around polling, and close it
 * while it is being hidden. The @Before step clears singletons so each test builds them with its
 * own application.
 */
package screen.recorder.modules.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static screen.recorder.modules.live.LiveTools.waitFor;
import static screen.recorder.modules.live.LiveTools.window;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.R;
import screen.recorder.Thirdparty.dialog.CustomSystemDialog;
import screen.recorder.modules.live.common.chatfloat.ChatContentView;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.LiveFloatMenuView;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeEndLiveActivity;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ScreenRecordPermissionPromptActivity;
import screen.recorder.standin.ScreenCaptureDevice;
import screen.recorder.standin.YoutubeApiServer;
import screen.recorder.testing.RecorderSingletons;

@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveStreamTest {

    /** The recorder's and the chat's singletons keep the application of the test that made them; each test starts them afresh. */
    @Before
    public void freshSingletons() {
        RecorderSingletons.reset();
        // The chat singletons are cleared through their static instance fields, so the next
        // getInstance builds new ones.
        ReflectionHelpers.setStaticField(YoutubeChatManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ChatFloatManager.class, "instance", null);
    }

    @Test
    public void streamsGoesLiveChatsAndFinishesFromTheMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay permission lets the menu and chat windows be added to the window manager, where
        // window() finds them.
        ShadowSettings.setCanDrawOverlays(true);
        // the microphone gives silence in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sleeping in proportion to the bytes read, at 88200 bytes per second, paces the
                // input in real time. For example, a 4096-byte read takes 4096 * 1000 / 88200 = 46
                // ms.
                SystemClock.sleep(size * 1000L / 88200);
                return size;
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put((ByteBuffer) in.limit(in.position() + Math.min(in.remaining(), 256)))));
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Activity create = LiveTools.signedInCreateScreen();
            create.findViewById(R.id.capture_live_start_button).performClick();
            Intent ask = LiveTools.started(create, ScreenRecordPermissionPromptActivity.class);
            // The grant carries RESULT_OK and a capture grant, plus the same in_order_to_live flag
            // that waitForCapture looks for on the create screen's request.
            Intent granted = new Intent().putExtra("result_code", Activity.RESULT_OK).putExtra("data", ScreenCaptureDevice.grant())
                    .putExtra("in_order_to_live", true);
            // The recorder is handed the grant directly, and the create screen gets the same
            // intent as its activity result.
            CaptureScreenRecorder.getInstance(app).handlePermissionResult(app, granted);
            shadowOf(create).receiveResult(ask, Activity.RESULT_OK, granted);

            waitFor("live", () -> YoutubeManager.getInstance(app).isLive());
            assertEquals("live", api.getBroadcasts().get(0).getStatus().getLifeCycleStatus());
            // the screen's frames come through EGL, which Robolectric can't run: only sound reaches the ingest here
            // (LiveEncoderTest sends video through the same publisher)
            waitFor("sound at the ingest", () -> api.getIngest().getAudioTags() > 3);

            ViewGroup menu = (ViewGroup) window(LiveFloatMenuView.class).findViewById(R.id.linear_layout_smileys);
            // The menu fills its icons after it is shown, so the test waits for all four before
            // clicking by index. Index 1 opens chat, index 3 opens the dialog with the mic switch,
            // and index 0 ends the live.
            waitFor("the menu icons", () -> menu.getChildCount() == 4);
            menu.getChildAt(1).performClick();
            ChatContentView chat = window(ChatContentView.class);
            String chatId = api.getBroadcasts().get(0).getSnippet().getLiveChatId();
            api.addViewerMessage(chatId, "viewer", "hi");
            ListView list = chat.findViewById(R.id.chat_list_view);
            waitFor("the viewer's message", () -> list.getAdapter().getCount() == 1);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("hi", ((TextView) row.findViewById(R.id.chat_message_item_content_text)).getText().toString());
            ((EditText) chat.findViewById(R.id.chat_input_edit_text)).setText("hello");
            chat.findViewById(R.id.chat_send_button).performClick();
            // Two entries: the viewer's message and the one just sent.
            waitFor("the sent message", () -> api.getChat(chatId).size() == 2);
            assertEquals("hello", api.getChat(chatId).get(1).getSnippet().getDisplayMessage());

            Thread.sleep(350);
            menu.getChildAt(3).performClick();
            SwitchCompat mic = window(CustomSystemDialog.class).findViewById(R.id.audio_switch);
            assertTrue(mic.isChecked());
            mic.performClick();
            // The mic starts on; one click turns it off, and the manager must report muted.
            assertTrue(YoutubeManager.getInstance(app).isMuted());

            Thread.sleep(350);
            menu.getChildAt(0).performClick();
            Intent end = LiveTools.started(create, YoutubeEndLiveActivity.class);
            // Ending completes the broadcast on the server and starts the end screen with a watch
            // address ending in the broadcast id. No chat window may remain.
            assertEquals("complete", api.getBroadcasts().get(0).getStatus().getLifeCycleStatus());
            assertTrue(end.getStringExtra("live_address").endsWith(api.getBroadcasts().get(0).getId()));
            assertEquals(null, window(ChatContentView.class));
        } finally {
            // Ends a live that a failed assertion left running, so it does not carry into the next
            // test through the singletons.
            if (YoutubeManager.getInstance(app).isLive()) YoutubeManager.getInstance(app).endLive();
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    public void chatReopenedWhileAFetchWaitsShowsEachMessageOnce() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ChatFloatManager chatWindow = ChatFloatManager.getInstance();
        YoutubeChatManager chat = YoutubeChatManager.getInstance();
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Activity create = LiveTools.signedInCreateScreen();
            create.findViewById(R.id.capture_live_start_button).performClick();
            // Once the event data exists, the broadcast and its chat id are on the server.
            waitFor("the broadcast", () -> YoutubeManager.getInstance(create).getEventData() != null);
            String chatId = api.getBroadcasts().get(0).getSnippet().getLiveChatId();
            chatWindow.showChatContentView();
            synchronized (api) {
                // the server answers nothing until this block ends: the first fetch waits
                chat.startPolling();
                api.addViewerMessage(chatId, "viewer", "hi");
                Thread.sleep(300);
                chatWindow.hideChatContentView();
                chat.stopPolling();
                chatWindow.showChatContentView();
                // Inside the lock, the first poll's request is still waiting when polling is
                // stopped and started again. Two fetches may therefore answer with the same
                // message.
                chat.startPolling();
            }
            ListView list = window(ChatContentView.class).findViewById(R.id.chat_list_view);
            waitFor("the viewer's message", () -> list.getAdapter().getCount() > 0);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // After both fetches have had time to answer, the list must hold the viewer's message
            // once, not twice.
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            chat.stopPolling();
            chatWindow.hideChatContentView();
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    public void chatClosedAsItsWindowGoesAwayLeavesTheAppRunning() {
        ShadowSettings.setCanDrawOverlays(true);
        ChatFloatManager chatWindow = ChatFloatManager.getInstance();
        chatWindow.showChatContentView();
        // Closing from the window's own button and then hiding through the manager must not throw,
        // and no chat window may remain.
        window(ChatContentView.class).findViewById(R.id.chat_close_button).performClick();
        chatWindow.hideChatContentView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(window(ChatContentView.class));
    }
}
