/*
 * Client-only mixin that recomputes the size of on-screen titles and subtitles using their width.
 * It replaces the first two Matrix3x2fStack.scale calls in Hud.extractTitle, the first for the
 * title and the second for the subtitle. Each scale comes from TitleFit.scale, given the vanilla
 * scale, the text's pixel width and the GUI-scaled window width.
 */
package com.brisalix.minecraft.fabric.mixin;

import com.brisalix.minecraft.common.text.TitleFit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(Hud.class)
abstract class TitleFitMixin {

  @Shadow
  private Component title;

  @Shadow
  private Component subtitle;

  @Redirect(method = "extractTitle", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;scale(FF)Lorg/joml/Matrix3x2f;", ordinal = 0))
  private Matrix3x2f brisalix$fitTitle(Matrix3x2fStack stack, float scaleX, float scaleY) {
    // Only scaleX is used as the base; scaleY is ignored and the one result goes on both axes,
    // which keeps the text's aspect ratio.
    float scale = brisalix$fit(scaleX, title);
    return stack.scale(scale, scale);
  }

  /**
   * Ordinal 1 is the second scale call in extractTitle, which is paired here with the subtitle
   * field.
   */
  @Redirect(method = "extractTitle", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;scale(FF)Lorg/joml/Matrix3x2f;", ordinal = 1))
  private Matrix3x2f brisalix$fitSubtitle(Matrix3x2fStack stack, float scaleX, float scaleY) {
    float scale = brisalix$fit(scaleX, subtitle);
    return stack.scale(scale, scale);
  }

  private static float brisalix$fit(float baseScale, Component text) {
    // When no title or subtitle is set, the vanilla scale passes through unchanged.
    if (text == null) {
      return baseScale;
    }
    Minecraft minecraft = Minecraft.getInstance();
    int textWidth = minecraft.font.width(text);
    int guiWidth = minecraft.getWindow().getGuiScaledWidth();
    return TitleFit.scale(baseScale, textWidth, guiWidth);
  }
}
