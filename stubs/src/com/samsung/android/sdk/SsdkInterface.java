// Stand-in for the outside SDK base package: the common interface that
// every SDK entry class implements. No member of it is called through the interface.
package com.samsung.android.sdk;

public interface SsdkInterface {
}
