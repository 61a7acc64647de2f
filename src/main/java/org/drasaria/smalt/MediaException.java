package org.drasaria.smalt;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Thrown when media can't be read or processed: malformed input, unsupported content,
 * exceeded limits, or an underlying I/O failure.
 */
public abstract sealed class MediaException extends RuntimeException
        permits MediaException.Malformed, MediaException.Unsupported, MediaException.LimitExceeded, MediaException.Io {

    /**
     * Private constructors together with the sealed permits clause make the four nested classes
     * the only subtypes, so callers can switch over them exhaustively.
     */
    private MediaException(String message) {
        super(message);
    }

    private MediaException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Structurally invalid or truncated input. */
    public static final class Malformed extends MediaException {
        public Malformed(String message) {
            super(message);
        }

        public Malformed(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Format, codec, feature or operation that is not supported. */
    public static final class Unsupported extends MediaException {
        private final String format;
        private final Kind kind;
        private final String artifact;

        /**
         * Defaults to Kind.FEATURE with no artifact; use the Kind overloads for format, codec or
         * operation failures.
         */
        public Unsupported(String format, String message) {
            this(format, message, null);
        }

        public Unsupported(String format, String message, String artifact) {
            this(Kind.FEATURE, format, message, artifact);
        }

        public Unsupported(Kind kind, String format, String message) {
            this(kind, format, message, null);
        }

        /**
         * Kind and format are required; message and artifact may be null, and artifact() turns a
         * null into empty.
         */
        public Unsupported(Kind kind, String format, String message, String artifact) {
            super(message);
            this.kind = Objects.requireNonNull(kind, "kind");
            this.format = Objects.requireNonNull(format, "format");
            this.artifact = artifact;
        }

        /** What kind of thing is unsupported. */
        public Kind kind() {
            return this.kind;
        }

        /** Format the unsupported content belongs to. */
        public String format() {
            return this.format;
        }

        /** The unsupported part, such as a codec or feature; empty if not given. */
        public Optional<String> artifact() {
            return Optional.ofNullable(this.artifact);
        }

        public enum Kind {
            /** Unknown format. */
            FORMAT,
            /** Known format, unsupported codec. */
            CODEC,
            /** Known format and codec, unsupported feature. */
            FEATURE,
            /** Unsupported operation. */
            OPERATION
        }
    }

    /** Input exceeds configured {@link MediaLimits}. */
    public static final class LimitExceeded extends MediaException {
        public LimitExceeded(String message) {
            super(message);
        }
    }

    /** An I/O error while reading or writing media. */
    public static final class Io extends MediaException {
        /**
         * The cause is required, which is what lets getCause promise a non-null IOException.
         */
        public Io(String message, IOException cause) {
            super(message, Objects.requireNonNull(cause, "cause"));
        }

        /** Never-null {@code IOException} that caused this failure. */
        @Override
        public synchronized IOException getCause() {
            // Cannot fail: the constructor sets an IOException cause, and Throwable refuses to
            // replace a cause once set. Kept synchronized to match Throwable.getCause.
            return (IOException) super.getCause();
        }
    }
}
