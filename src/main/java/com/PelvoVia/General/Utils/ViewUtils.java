package com.PelvoVia.General.Utils;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Часто используемые методы для отображения
 */
public class ViewUtils {
	
	/***
	 * Определяет что пользователь попал в рамки view.
	 * @param view - тестируемый view
	 * @param x - координата X точки нажатия
	 * @param y - координата Y точки нажатия
	 * @return true, если точка внутри view с учётом смещения
	 */
	public static boolean hitTest(View view, int x, int y) {
	    // Translation is rounded by adding 0.5 and truncating: 2.6 gives 3, but -2.6 gives -2
	    // because truncation goes toward zero.
	    final int tx = (int) (ViewCompat.getTranslationX(view) + 0.5f);
	    final int ty = (int) (ViewCompat.getTranslationY(view) + 0.5f);
	    final int left = view.getLeft() + tx;
	    final int right = view.getRight() + tx;
	    final int top = view.getTop() + ty;
	    final int bottom = view.getBottom() + ty;

	    // Edges are inclusive, so x == right counts as a hit; x and y must be in the parent's
	    // coordinates, like getLeft.
	    return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
	}
}
