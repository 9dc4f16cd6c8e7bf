package com.milatro.video;

/**
 * Only held in MilatroClient's registries here.
 */
public class MilatroRoom {
}
