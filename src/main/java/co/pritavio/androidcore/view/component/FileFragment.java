/*
 * Renders a file link as one row in the generic component layout. The icon is chosen from the
 * extension at the end of the file's URL, the row shows the file's name, and it can also show the
 * URL. Tapping the row records an action event and then opens the URL through the inherited
 * handleLink. The file model is written to the arguments bundle by newInstance and read back in
 * onCreate, before onCreateView uses it.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.File;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

public class FileFragment extends BaseFragment {

    private static final String ARG_FILE = "FileFragment.File";

    private static final String TAG = FileFragment.class.getCanonicalName();

    private File mFile;

    public static FileFragment newInstance(File file) {
        FileFragment fragment = new FileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public FileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFile = (File) getArguments().getSerializable(ARG_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);

        IconTextView imageView = view.findViewById(R.id.image);
        TextView nameView = view.findViewById(R.id.name);
        TextView dataView = view.findViewById(R.id.data);

        // Takes everything after the last dot, so ".../report.v2.docx" yields "docx". With no dot,
        // lastIndexOf returns -1 and the whole URL is taken. Matching below is case-sensitive, so
        // "PDF" falls through to the default.
        String extension = mFile.fields.url.substring(mFile.fields.url.lastIndexOf(".") + 1);
        int fileType;
        String iconifyKey;

        // First step maps each known extension to a numeric type code. Anything unrecognised
        // becomes -1.
        switch (extension) {
            case "pdf":
                fileType = 0;
                break;
            case "png":
                fileType = 1;
                break;
            case "jpg":
                fileType = 2;
                break;
            case "jpeg":
                fileType = 3;
                break;
            case "bmp":
                fileType = 4;
                break;
            case "ppt":
                fileType = 5;
                break;
            case "pptx":
                fileType = 6;
                break;
            case "xls":
                fileType = 7;
                break;
            case "xlsx":
                fileType = 8;
                break;
            case "doc":
                fileType = 9;
                break;
            case "docx":
                fileType = 10;
                break;
            case "mp4":
                fileType = 11;
                break;
            case "mov":
                fileType = 12;
                break;
            case "txt":
                fileType = 13;
                break;
            default:
                fileType = -1;
                break;
        }

        // Second step groups the codes onto icons: "jpeg" becomes 3, which gives the image icon,
        // and "pptx" becomes 6, which gives the PowerPoint icon. Code 13 ("txt") and the unknown
        // code -1 both end at the text-file icon.
        switch (fileType) {
            case 0:
                iconifyKey = FontAwesomeIcons.fa_file_pdf_o.key();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                iconifyKey = FontAwesomeIcons.fa_file_image_o.key();
                break;
            case 5:
            case 6:
                iconifyKey = FontAwesomeIcons.fa_file_powerpoint_o.key();
                break;
            case 7:
            case 8:
                iconifyKey = FontAwesomeIcons.fa_file_excel_o.key();
                break;
            case 9:
            case 10:
                iconifyKey = FontAwesomeIcons.fa_file_word_o.key();
                break;
            case 11:
            case 12:
                iconifyKey = FontAwesomeIcons.fa_file_movie_o.key();
                break;
            case 13:
            default:
                iconifyKey = FontAwesomeIcons.fa_file_text_o.key();
                break;
        }

        imageView.setText(Utils.getBracketedIconifyString(iconifyKey));
        // The icon colour comes from the iconFile colour resource, not from the file model.
        imageView.setTextColor(ContextCompat.getColor(getActivity(), R.color.iconFile));

        nameView.setText(mFile.name);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is recorded before navigation, using mAnalytics and mPrefs inherited
                // from BaseFragment.
                mFile.recordActionEvent(mAnalytics, mPrefs);
                handleLink(mFile.fields.url);
            }
        });

        // A boolean resource decides whether the raw URL is shown. GONE removes the row's space
        // entirely, rather than leaving a blank line.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mFile.fields.url);
        }

        return view;
    }

}
