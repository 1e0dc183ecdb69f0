/*
 * Shows a single image component, loaded by Picasso behind a spinner placeholder, with an optional
 * caption below it. The caption's visibility is decided up front from whether caption text exists,
 * but the text itself is set only when Picasso reports a successful load. As a result, a failed
 * load with a non-empty caption leaves the caption view visible but blank.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.custom.PresizedImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageFragment extends BaseFragment {

    private static final String ARG_IMAGE = "ImageFragment.Image";

    private Image mImage;

    public static ImageFragment newInstance(Image image) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The image model comes back from the arguments bundle written by newInstance.
            mImage = (Image) getArguments().getSerializable(ARG_IMAGE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_image, container, false);

        PresizedImageView imageView = view.findViewById(R.id.image);
        final TextView textView = view.findViewById(R.id.caption);

        // TextUtils.isEmpty treats a null caption and an empty caption alike, and both hide the
        // view.
        if (TextUtils.isEmpty(mImage.fields.caption)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        imageView.setContentDescription(mImage.getAccessibilityLabel());
        imageView.setImageComponent(mImage);

        Picasso.with(getActivity())
                .load(mImage.fields.url)
                .placeholder(R.drawable.spinning_progress)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        textView.setText(mImage.fields.caption);
                    }

                    @Override
                    public void onError() {
                        // do nothing
                    }
                });

        return view;
    }

}
