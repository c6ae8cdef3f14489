/*
 * Stand-in for the native library wgpu_native (libwgpu_native.so), the WebGPU implementation the
 * GPU pressure library runs on. The Java side (com.evberen.d3calc.PressureAPIJNA) only preloads it
 * so that PressureAPI finds it resident; no function of it is ever called, and the CPU stand-in of
 * PressureAPI (pressure_api.c) does not use it. The library therefore holds no functions, only this
 * identification string, which names what was loaded.
 */
const char wgpu_native_stand_in[] = "wgpu_native stand-in: no WebGPU device, preloaded only";
