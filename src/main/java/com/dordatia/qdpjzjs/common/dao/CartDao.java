/*
 * Reads and writes the Cart table in the SQLite file opened by CommonDao, with one row per user
 * and product holding a quantity and a selection flag. Each method gets its own database handle
 * from the helper. addCart either adds a quantity to an existing row through updateProductNum or
 * inserts a new one through create. moveCart merges one user's cart into another's: it sums
 * matching products into the destination, deletes those source rows, then reassigns the remaining
 * source rows with updateCart.
 */
package com.dordatia.qdpjzjs.common.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordatia.qdpjzjs.common.entity.Cart;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车本地操作类
 * 
 */
public class CartDao extends CommonDao {
	// 表名
	private final String TABLE_NAME = "Cart";

	public CartDao(Context context) {
		super(context);
	}

	/**
	 * 添加购物车新商品
	 * 
	 * @param cart
	 */
	public void create(Cart cart) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user_id", cart.getUserId());
		values.put("product_id", cart.getProductId());
		values.put("product_num", cart.getProductNum());
		// New rows always start selected, so a freshly added product is included by
		// delSelectedProduct and by getCarts(userId, 1).
		values.put("is_selected", 1);
		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * 向购物车添加商品。判断购物车中是否含有该商品。如果有，update product_num字段，如果没有，create记录
	 * 
	 * @param cart
	 */
	public void addCart(Cart cart) {
		// The lookup and the write are separate steps; create and updateProductNum each open their
		// own handle for the write.
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT product_num FROM " + TABLE_NAME
				+ " WHERE user_id=? AND product_id=?";
		String[] selectionArgs = { String.valueOf(cart.getUserId()),
				String.valueOf(cart.getProductId()) };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		// Only the first matching row is read; for example, a stored num of 2 and a cart quantity
		// of 1 update the row to 3.
		if (cursor.moveToNext()) {
			int num = cursor.getInt(0);
			updateProductNum(cart.getUserId(), cart.getProductId(),
					cart.getProductNum() + num);
		} else {
			create(cart);
		}
		cursor.close();
		db.close();
	}

	/**
	 * 获取购物车中指定商品的数量
	 * 
	 * @param cart
	 * @return
	 */
	public int getProductNum(Cart cart) {
		// Stays 0 when no row matches or when any exception occurs; an exception is only logged.
		int num = 0;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT product_num FROM " + TABLE_NAME
					+ " WHERE user_id=? AND product_id=?";
			String[] selectionArgs = { String.valueOf(cart.getUserId()),
					String.valueOf(cart.getProductId()) };
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			num = cursor.moveToNext() ? cursor.getInt(0) : 0;
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.e("购物车数据", "获取购物车指定商品个数异常");
		}
		return num;
	}

	/**
	 * 更新购物车规格(数量)
	 * 
	 * @param userId
	 * @param productId
	 * @param productNum
	 */
	public void updateProductNum(int userId, int productId, int productNum) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "user_id=? AND product_id=?";
		String[] selectionArgs = { String.valueOf(userId),
				String.valueOf(productId) };
		ContentValues values = new ContentValues();
		values.put("product_num", productNum);
		// Changes every row for this user and product; when none exists, nothing is updated and no
		// row is inserted.
		db.update(TABLE_NAME, values, whereClause, selectionArgs);
		db.close();
	}

	/**
	 * 合并两个用户的数据，合并后的数据归到userId下
	 * 
	 * @param originalUserId
	 * @param userId
	 */
	public void moveCart(int originalUserId, int userId) {
		// Snapshot of the source user's rows, taken before any of them are changed or deleted.
		List<Cart> carts = getCarts(originalUserId);
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "SELECT product_id, product_num, is_selected FROM "
				+ TABLE_NAME + " WHERE user_id=?";
		String[] selectionArgs = { String.valueOf(userId) };
		Cursor cursorUser = db.rawQuery(sql, selectionArgs);
		// For each product already in the destination cart, a matching product in the source
		// snapshot is merged. For example, destination product 7 ×2 and source product 7 ×3 become
		// one destination row of 5, and the source row is deleted.
		while (cursorUser.moveToNext()) {
			int productId = cursorUser.getInt(cursorUser
					.getColumnIndex("product_id"));
			int productNum = cursorUser.getInt(cursorUser
					.getColumnIndex("product_num"));

			for (Cart cart : carts) {
				if (productId == cart.getProductId()) {
					String sql1 = "update Cart set product_num="
							+ (cart.getProductNum() + productNum)
							+ " where user_id=" + userId + " and product_id="
							+ productId;
					String sql2 = "delete from " + TABLE_NAME
							+ " where product_id =" + productId
							+ " and user_id=" + originalUserId;
					// These run on the handle returned by getWritableDatabase while cursorUser is
					// still reading the destination rows.
					getWritableDatabase().execSQL(sql1);
					getWritableDatabase().execSQL(sql2);
				}
			}
		}
		cursorUser.close();
		// 将originalUserId下剩余的商品改到userId下
		updateCart(originalUserId, userId);
		db.close();
	}

	/**
	 * 删除指定商品
	 * 
	 * @param productId
	 */
	public void deleteProduct(int userId, int productId) {
		// Removes every row for this user and product pair.
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "user_id=? AND product_id=?";
		String[] selectionArgs = { String.valueOf(userId),
				String.valueOf(productId) };
		db.delete(TABLE_NAME, whereClause, selectionArgs);
	}

	public void delSelectedProduct(int userId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only rows whose flag is 1 for this user; unselected rows remain.
		String whereClause = "is_selected=1 AND user_id=?";
		String[] selectionArgs = { String.valueOf(userId) };
		db.delete(TABLE_NAME, whereClause, selectionArgs);
		db.close();
	}

	/**
	 * 获取购物车的所有商品信息
	 * 
	 * @param userId
	 * @return
	 */
	public List<Cart> getCarts(int userId) {
		List<Cart> carts = new ArrayList<Cart>();
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT product_id, product_num, is_selected FROM "
				+ TABLE_NAME + " WHERE user_id=?";
		String[] selectionArgs = { String.valueOf(userId) };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			cart.setUserId(userId);
			cart.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
			cart.setProductNum(cursor.getInt(cursor
					.getColumnIndex("product_num")));
			cart.setSelected(cursor.getInt(cursor.getColumnIndex("is_selected")));
			carts.add(cart);
		}
		cursor.close();
		db.close();
		return carts;
	}

	/**
	 * 获取对应选择状态的商品列表
	 * 
	 * @param userId
	 * @param isSelected
	 *            0:未选中 、1选中
	 * @return
	 */
	public List<Cart> getCarts(int userId, int isSelected) {
		// isSelected is bound as a string argument, so 0 and 1 are the values that match the flags
		// written by create and updateSelected.
		List<Cart> carts = new ArrayList<Cart>();
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT product_id, product_num, is_selected FROM "
				+ TABLE_NAME + " WHERE user_id=? AND is_selected=?";
		String[] selectionArgs = { String.valueOf(userId),
				String.valueOf(isSelected) };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			cart.setUserId(userId);
			cart.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
			cart.setProductNum(cursor.getInt(cursor
					.getColumnIndex("product_num")));
			cart.setSelected(cursor.getInt(cursor.getColumnIndex("is_selected")));
			carts.add(cart);
		}
		cursor.close();
		db.close();
		return carts;
	}

	/**
	 * 更新购物车商品的选择状态
	 * 
	 * @param userId
	 * @param productId
	 * @param selected
	 *            0:未选中、1:选中
	 */
	public void updateSelected(int userId, int productId, int selected) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "user_id=? AND product_id=?";
		String[] selectionArgs = { String.valueOf(userId),
				String.valueOf(productId) };
		ContentValues values = new ContentValues();
		values.put("is_selected", selected);
		db.update(TABLE_NAME, values, whereClause, selectionArgs);
		db.close();
	}

	/**
	 * 更新所有商品的选择状态
	 * 
	 * @param userId
	 * @param selected
	 *            0:未选中、1:选中
	 */
	public void updateSelected(int userId, int selected) {
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = "user_id=?";
		String[] selectionArgs = { String.valueOf(userId) };
		ContentValues values = new ContentValues();
		values.put("is_selected", selected);
		// Sets the flag on every row of the user, for example when checking or clearing all items
		// at once.
		db.update(TABLE_NAME, values, whereClause, selectionArgs);
		db.close();
	}

	/**
	 * 获取购物车中商品总个数
	 * 
	 * @param userId
	 * @return
	 */
	public int getProductTotalNum(int userId) {
		int totalNum = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// Adds product_num over all of the user's rows; for example, rows of 2 and 3 give 5. An
		// aggregate query returns exactly one row, so moveToNext is true even for an empty cart.
		String sql = "SELECT SUM(product_num) FROM " + TABLE_NAME
				+ " WHERE user_id=?";
		String[] selectionArgs = { String.valueOf(userId) };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		totalNum = cursor.moveToNext() ? cursor.getInt(0) : 0;
		cursor.close();
		db.close();
		return totalNum;
	}

	/**
	 * 清空购物车(将数据库中所有数据删除，不考虑whereCaluse)
	 */
	public void clear() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the rows of every user, not just the current one.
		db.execSQL("DELETE FROM " + TABLE_NAME);
		db.close();
	}

	/**
	 * 将original下的数据改为dest的数据
	 * 
	 * @param original
	 * @param dest
	 */
	private void updateCart(int original, int dest) {
		// Moves every remaining row of original to dest; if original has no rows, nothing changes.
		String sql = "update Cart set user_id ='" + dest
				+ "' where user_id ='" + original + "'";
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
	}

}
