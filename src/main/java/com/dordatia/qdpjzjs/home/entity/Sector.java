package com.dordatia.qdpjzjs.home.entity;

import com.dordatia.qdpjzjs.common.entity.Product;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable home-page section with its product ids and display settings.
 */
public class Sector implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after the fields change, as long as the
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = 2206392578107758134L;
	
	private String plateId;
	private String productIds;
	private int enable;
	private int shownum;
	private String showtitle;
	private String ct;
	private List<Product> listProduct;
	
	@Override
	public String toString() {
		// The result has the form "plateId:showtitle", for example "7:Hot".
		return plateId+":"+showtitle;
	}
	/**
	 * @return the plateId
	 */
	public String getPlateId() {
		return plateId;
	}
	/**
	 * @param plateId the plateId to set
	 */
	public void setPlateId(String plateId) {
		this.plateId = plateId;
	}
	/**
	 * @return the productIds
	 */
	public String getProductIds() {
		return productIds;
	}
	/**
	 * @param productIds the productIds to set
	 */
	public void setProductIds(String productIds) {
		this.productIds = productIds;
	}
	/**
	 * @return the enable
	 */
	public int getEnable() {
		return enable;
	}
	/**
	 * @param enable the enable to set
	 */
	public void setEnable(int enable) {
		this.enable = enable;
	}
	/**
	 * @return the shownum
	 */
	public int getShownum() {
		return shownum;
	}
	/**
	 * @param shownum the shownum to set
	 */
	public void setShownum(int shownum) {
		this.shownum = shownum;
	}
	/**
	 * @return the showtitle
	 */
	public String getShowtitle() {
		return showtitle;
	}
	/**
	 * @param showtitle the showtitle to set
	 */
	public void setShowtitle(String showtitle) {
		this.showtitle = showtitle;
	}
	
	/**
	 * @return the ct
	 */
	public String getCt() {
		return ct;
	}
	/**
	 * @param ct the ct to set
	 */
	public void setCt(String ct) {
		this.ct = ct;
	}
	public List<Product> getListProduct() {
		return listProduct;
	}
	public void setListProduct(List<Product> listProduct) {
		this.listProduct = listProduct;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends on plateId alone, so sectors with the same plateId are equal whatever
		// their other fields. Two sectors whose plateId is null are also equal.
		boolean result = false;
		if(o != null) {
			if(this == o) {
				result = true;
			}else {
				if(o instanceof Sector) {
					Sector another = (Sector) o;
					if(plateId == null ? another.getPlateId() == null : plateId.equals(another.getPlateId())) {
						result = true;
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: plateId alone.
		return plateId == null ? 0 : plateId.hashCode();
	}
	
}
