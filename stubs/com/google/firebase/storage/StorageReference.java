// Stand-in for the Firebase Storage client: one stored file, kept on disk under a temp folder for this process.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this)));
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile())
            return Tasks.forException(new Exception("Object does not exist at location."));
        return Tasks.forResult(Uri.fromFile(file));
    }
}
