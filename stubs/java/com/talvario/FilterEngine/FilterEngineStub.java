// Stand-in for the maker's native filter engine (a JNI library that cannot be had): the engine of a fake environment.
package com.talvario.FilterEngine;

public class FilterEngineStub extends FilterEngine {
}
