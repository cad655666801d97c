package com.talvolor.util;

import java.util.Optional;

public class Optionals {
    public static <T> Optional<T> fromOption(Option<T> option) {
        // A populated Option holding null maps to empty, since Optional.of rejects null.
        if (!option.populated() || option.get() == null) {
            return Optional.empty();
        }

        return Optional.of(option.get());
    }

    public static <T> Option<T> toOption(Optional<T> optional) {
        return optional.map(v -> Option.some(v))
                .orElse(Option.none());
    }
}
