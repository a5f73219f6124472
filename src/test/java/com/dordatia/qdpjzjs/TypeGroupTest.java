/*
 * Builds TypeGroup alone and checks its nesting. The group's LocalActivityManager holds the
 * ProductTypeStack under "TypeActivity", and the stack's window is the only child of the group's
 * share view. The stack's own content ends up showing the server's categories.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.dordatia.qdpjzjs.classification.TypeGroup;
import com.dordatia.qdpjzjs.common.stack.ProductTypeStack;
import com.dordatia.qdpjzjs.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TypeGroup on its own: ProductTypeStack inside its share, TypeActivity's screen inside the stack's. */
@RunWith(RobolectricTestRunner.class)
public class TypeGroupTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@Test
	public void typeGroupShowsTheCategoriesThroughTheStack() throws Exception {
		// The launcher keeps the screen size in MyApp first; TypeActivity sizes its drawer from it.
		Robolectric.buildActivity(MainActivity.class).setup();
		TypeGroup group = Robolectric.buildActivity(TypeGroup.class).setup().get();
		ViewGroup share = group.findViewById(R.id.share);
		ProductTypeStack stack = ProductTypeStack.instanse;
		// instanse must be the very activity the group started, not another copy.
		assertSame(stack, group.getLocalActivityManager().getActivity("TypeActivity"));
		assertEquals(1, share.getChildCount());
		assertSame(stack.getWindow().getDecorView(), share.getChildAt(0));
		assertEquals(1, stack.getStackSize());
		// TypeActivity's category list, inside the stack's share.
		ShopHost.waitFor(() -> ShopHost.visibleText(share).contains("全部产品\n啤酒\n葡萄酒\n白酒\n"));
	}
}
