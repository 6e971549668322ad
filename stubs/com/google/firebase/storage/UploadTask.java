// Stand-in for the Firebase Storage client: holds the snapshot type that a finished upload reports.
package com.google.firebase.storage;

public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
