/*
 * Stand-in for the native libraries of the SketchUp C SDK and its JavaCPP binding:
 * libSketchUpCommonPreferences.so, libSketchUpAPI.so and libjnisketchup.so.
 *
 * Display3 only loads these three libraries at start-up (System.loadLibrary); no symbol of them is
 * ever looked up, because the class org.bytedeco.javacpp.sketchup in stubs/ is plain Java. So each
 * library is this one file compiled under its own name, holding nothing but a string that says
 * what it is, readable with `strings`. The library name is passed in as STUB_LIBRARY, e.g.
 *
 *   gcc -shared -fPIC -O2 -DSTUB_LIBRARY='"SketchUpAPI"' -o libSketchUpAPI.so sketchup_stub.c
 */

#ifndef STUB_LIBRARY
#define STUB_LIBRARY "sketchup"
#endif

__attribute__((used, visibility("default")))
const char sketchup_stand_in[] =
    "lib" STUB_LIBRARY ".so: stand-in, not the SketchUp SDK; the model is in org.bytedeco.javacpp.sketchup (Java)";
