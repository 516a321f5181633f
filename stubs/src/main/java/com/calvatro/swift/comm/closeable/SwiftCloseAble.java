package com.calvatro.swift.comm.closeable;

/**
 * Stand-in for the maker's SwiftCloseAble (served by no registry): the base class of RedisSEQ and
 * RedisSEQTimer, of which nothing is called.
 */
public abstract class SwiftCloseAble {
}
