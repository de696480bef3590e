/*
 * Shows a frequently-asked-questions list. onCreate loads two parallel string arrays, questions
 * and answers, from resources, and the inner FaqAdapter renders one row per question with the
 * answer at the same index. The back button closes the screen.
 */
package screen.recorder.modules.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;

public class FaqActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Parallel arrays: index i of questions and index i of answers form one entry.
     */
    private String[] questions;
    private String[] answers;
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.faq_back) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_layout);
        // Both arrays must be loaded before the adapter is attached, since getCount reads
        // questions.length. Answers needs at least as many entries as questions, or getView throws
        // at the missing index.
        answers = getResources().getStringArray(R.array.screen_recorder_faq_answers);
        questions = getResources().getStringArray(R.array.screen_recorder_faq_questions);
        ListView listView = (ListView) findViewById(R.id.faq_list);
        FaqAdapter adapter = new FaqAdapter();
        listView.setAdapter(adapter);
        findViewById(R.id.faq_back).setOnClickListener(this);
    }

    /**
     * Caches the two row TextViews so recycled rows skip findViewById.
     */
    static class FaqViewHolder {
        TextView titleText;
        TextView answerText;
    }
    /**
     * A non-static inner class, so it can read the activity's arrays and layout inflater directly.
     */
    class FaqAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the questions array only.
            return questions.length;
        }

        @Override
        public Object getItem(int i) {
            return questions[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            FaqViewHolder viewHolder = null;
            // A null convertView means a new row is inflated and tagged with its holder; otherwise
            // the recycled row's holder is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.screen_recorder_faq_layout, viewGroup, false);
                viewHolder = new FaqViewHolder();
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.faq_question);
                viewHolder.answerText = (TextView) convertView.findViewById(R.id.faq_answer);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FaqViewHolder) convertView.getTag();
            }
            viewHolder.titleText.setText(questions[i]);
            viewHolder.answerText.setText(answers[i]);
            return convertView;
        }
    }
}
