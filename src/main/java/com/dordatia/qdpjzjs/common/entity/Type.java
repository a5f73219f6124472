/*
 * Holds one product category: id, name, image URL and parent id, so categories link to one another
 * through parentId.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 商品分类. parentId 0 means a top-level category.
 */
public class Type {

	private int id;
	private String name;
	private String imgUrl;
	/**
	 * Refers to another Type's id; nothing here checks that the parent exists or that no cycle
	 * forms.
	 */
	private int parentId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
