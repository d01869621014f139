// Stand-in for Brigadier's com.mojang.brigadier.ParseResults: the type only, as a mixin signature names it.
package com.mojang.brigadier;

public class ParseResults<S> {
}
