/*
 * Stand-in for the Dropbox SDK's UploadSessionLookupError: why an upload session could not take a
 * request, either it is unknown (never started, or already finished) or the request came at the
 * wrong offset.
 */
package com.dropbox.core.v2.files;

public final class UploadSessionLookupError {

    static final UploadSessionLookupError NOT_FOUND = new UploadSessionLookupError(null);

    private final UploadSessionOffsetError incorrectOffsetValue;

    private UploadSessionLookupError(UploadSessionOffsetError incorrectOffsetValue) {
        this.incorrectOffsetValue = incorrectOffsetValue;
    }

    static UploadSessionLookupError incorrectOffset(long correctOffset) {
        return new UploadSessionLookupError(new UploadSessionOffsetError(correctOffset));
    }

    public boolean isIncorrectOffset() {
        return incorrectOffsetValue != null;
    }

    public UploadSessionOffsetError getIncorrectOffsetValue() {
        if (incorrectOffsetValue == null) {
            throw new IllegalStateException("Invalid tag: required INCORRECT_OFFSET, but was NOT_FOUND");
        }
        return incorrectOffsetValue;
    }

    @Override
    public String toString() {
        return incorrectOffsetValue == null ? "not_found"
                : "incorrect_offset (correct offset " + incorrectOffsetValue.getCorrectOffset() + ")";
    }
}
