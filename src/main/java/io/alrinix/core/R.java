package io.alrinix.core;

public final class R {
}
