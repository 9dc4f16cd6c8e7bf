package com.milatro.call;

/**
 * Only held in MilatroClient's registries here.
 */
public class MilatroCall {
}
