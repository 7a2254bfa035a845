package com.drabevik.hydra.android.common;

public final class R {
	private R() {}
}
