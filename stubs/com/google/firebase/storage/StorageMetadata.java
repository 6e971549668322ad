// Stand-in for the Firebase Storage client: the metadata of an uploaded file.
package com.google.firebase.storage;

public class StorageMetadata {

    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
