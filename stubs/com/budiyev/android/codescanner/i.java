// Stand-in for the code-scanner library: the scan-frame rectangle that k draws.
package com.budiyev.android.codescanner;

final class i {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    i(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int e() {
        return left;
    }

    int g() {
        return top;
    }

    int f() {
        return right;
    }

    int c() {
        return bottom;
    }
}
