package com.lanmetia.nq.compilation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a type that belongs to the standalone edition of the library. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Standalone {
}
