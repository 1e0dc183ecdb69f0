/*
 * Displays one Video component as a row with a video-camera icon, its name and, unless
 * hide_component_details is set, its URL. The Video goes from newInstance into the arguments
 * Bundle and back into mVideo in onCreate. A tap records the action event and then passes the URL
 * to handleLink from BaseFragment, which is the same path LinkFragment takes.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.Video;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * Shows a Video component. Tapping opens its URL through handleLink.
 */
public class VideoFragment extends BaseFragment {
    private static final String ARG_VIDEO = "VideoFragment.Video";

    /**
     * Stays null when no arguments were set; onCreateView reads it without a check.
     */
    private Video mVideo;

    public static VideoFragment newInstance(Video video) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VIDEO, video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVideo = (Video) getArguments().getSerializable(ARG_VIDEO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.component_generic, container, false);

        IconTextView imageView = rootView.findViewById(R.id.image);
        TextView nameView = rootView.findViewById(R.id.name);
        TextView dataView = rootView.findViewById(R.id.data);

        // Unlike LinkFragment, neither glyph nor color comes from the component, so every video
        // gets the same icon in the primary color.
        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_video_camera.key()));
        imageView.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

        nameView.setText(mVideo.name);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideo.recordActionEvent(mAnalytics, mPrefs);
                // The URL goes through handleLink rather than a direct intent, so a video opens
                // the same way a link does.
                handleLink(mVideo.fields.url);
            }
        });

        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            // The raw URL is shown as the detail line.
            dataView.setText(mVideo.fields.url);
        }
        return rootView;
    }
}
