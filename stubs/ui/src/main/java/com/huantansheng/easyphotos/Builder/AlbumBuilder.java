// Stand-in for EasyPhotos' AlbumBuilder: start() opens ACTION_GET_CONTENT for the filtered type
// from a headless fragment (no camera entry, so the file provider is not used), which receives
// the result and hands the picked files (content is copied into a cache file) with their
// durations to the SelectCallback.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AlbumBuilder {
    private final FragmentActivity activity;
    private String type = "image";
    private int count = 1;

    public AlbumBuilder(FragmentActivity activity) {
        this.activity = activity;
    }

    public AlbumBuilder setFileProviderAuthority(String fileProviderAuthority) {
        return this;
    }

    public AlbumBuilder filter(String... types) {
        // Keeps only the first type, and a call with none throws; EasyPhotos keeps every type
        // given.
        type = types[0];
        return this;
    }

    public AlbumBuilder setCount(int selectorMaxCount) {
        count = selectorMaxCount;
        return this;
    }

    public void start(SelectCallback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.builder = this;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "easyphotos").commitNow();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(type + "/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
        fragment.startActivityForResult(intent, 1);
    }

    private ArrayList<Photo> toPhotos(Intent data) throws IOException {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount() && i < count; i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        ArrayList<Photo> photos = new ArrayList<>();
        for (Uri uri : uris) {
            String path = uri.getPath();
            if (!"file".equals(uri.getScheme())) {
                path = new File(activity.getCacheDir(), "easyphotos_" + System.nanoTime() + ("video".equals(type) ? ".mp4" : ".jpg")).getPath();
                try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            photos.add(new Photo(path, duration == null ? 0 : Long.parseLong(duration)));
        }
        return photos;
    }

    public static class ResultFragment extends Fragment {
        AlbumBuilder builder;
        SelectCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (resultCode != Activity.RESULT_OK || data == null) return;
            try {
                // isOriginal is always false, as there is no option to pick the original here.
                callback.onResult(builder.toPhotos(data), false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
