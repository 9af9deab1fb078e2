/*
 * Mutable holder for the checkout form's customer, address, seller, account and card values, plus
 * the raw JSON, an active flag and a paid flag. Every field is set and read through plain
 * accessors, and no getter checks or converts its value. A few getters pass the stored string
 * through decodeUtf8, so they return "" where the stored value is null; getRawName gives the
 * unprocessed name.
 */
package mobi.jalvato.android.checkout;

import org.json.JSONObject;

/**
 * Customer, sale and payment data collected along the checkout steps.
 */
public class ContentItem {

	protected String name       = "";
	protected String phone      = "";
	protected String email      = "";
	protected String documentNumber = "";
	protected String birthDate  = "";
	protected String zipCode    = "";
	protected String street     = "";
	protected String streetNumber = "";
	protected String complement = "";
	/**
	 * The only string field with no "" default, so getSaleId returns null until setSaleId is
	 * called.
	 */
	protected String saleId;
	protected String customerId = "";
	protected String productId  = "";
	protected String totalPrice = "";
	protected String trailer    = "";
	protected String sellerName = "";
	protected String sellerEmail = "";
	protected String extra      = "";
	protected String copyright2 = "";
	protected String password   = "";
	protected String passwordConfirmation = "";
	protected String authToken  = "";
	protected String publicKey  = "";
	protected String cardNumber = "";
	protected String cardName   = "";
	protected String cardExpiration = "";
	protected String cardCvv    = "";
	protected String cardHash   = "";
	protected String shopId     = "";
	/**
	 * Null until setJson is called; getJson returns it as stored.
	 */
	protected JSONObject json   = null;
	/**
	 * Toggled only by activate and deactivate, and read by isActive.
	 */
	protected boolean active    = false;
	protected boolean paid      = false;

	/**
	 * Encodes to UTF-8 bytes and decodes them straight back, so well-formed text returns
	 * unchanged. Unpaired surrogates come back as '?', because getBytes replaces what it cannot
	 * encode.
	 */
	private String decodeUtf8(String source) {
		String output = "";
		try {
			// A null source throws NullPointerException here, which the catch absorbs.
			output = new String(source.getBytes("UTF-8"), "UTF-8");
		} catch (Exception e) {
			// swallow
		}
		// Returns "" on any failure, including a null field, so callers of the decoding getters
		// never see null.
		return output;
	}

	/**
	 * Marks the item active.
	 */
	public void activate() {
		active = true;
	}

	/**
	 * Marks the item inactive.
	 */
	public void deactivate() {
		active = false;
	}

	/**
	 * Getters-setters.
	 */
	public JSONObject getJson() {
		return json;
	}

	public boolean isPaid() {
		return paid;
	}

	public String getName() {
		// Runs through decodeUtf8, unlike getRawName, which returns the stored reference, null
		// included.
		return decodeUtf8(name);
	}

	public void setName(String value) {
		name = value;
	}

	public void setJson(JSONObject value) {
		json = value;
	}

	public void setPaid(boolean value) {
		paid = value;
	}

	public String getRawName() {
		return name;
	}

	public void setPhone(String value) {
		phone = value;
	}

	public String getPhone() {
		return phone;
	}

	public void setEmail(String value) {
		email = value;
	}

	public String getEmail() {
		return email;
	}

	public void setDocumentNumber(String value) {
		documentNumber = value;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setBirthDate(String value) {
		birthDate = value;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setZipCode(String value) {
		zipCode = value;
	}

	public String getZipCode() {
		// The zip code, street number, seller email, password, confirmation and card name getters
		// decode this same way; the rest return the raw field.
		return decodeUtf8(zipCode);
	}

	public void setStreet(String value) {
		street = value;
	}

	public String getStreet() {
		return street;
	}

	public void setStreetNumber(String value) {
		streetNumber = value;
	}

	public String getStreetNumber() {
		return decodeUtf8(streetNumber);
	}

	public void setComplement(String value) {
		complement = value;
	}

	public String getComplement() {
		return complement;
	}

	public void setSaleId(String value) {
		saleId = value;
	}

	public String getSaleId() {
		return saleId;
	}

	public void setShopId(String value) {
		shopId = value;
	}

	public String getShopId() {
		return shopId;
	}

	public void setCustomerId(String value) {
		customerId = value;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setProductId(String value) {
		productId = value;
	}

	public String getProductId() {
		return productId;
	}

	public void setTotalPrice(String value) {
		totalPrice = value;
	}

	public String getSellerName() {
		return sellerName;
	}

	public void setSellerName(String value) {
		sellerName = value;
	}

  public String getSellerEmail() {
		return decodeUtf8(sellerEmail);
  }

  public void setSellerEmail(String value) {
     sellerEmail = value;
  }

  public String getPassword() {
    return decodeUtf8(password);
  }

  public void setPassword(String value) {
    password = value;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String value) {
    authToken = value;
  }

  public String getPasswordConfirmation() {
    return decodeUtf8(passwordConfirmation);
  }

  public void setPasswordConfirmation(String value) {
    passwordConfirmation = value;
  }

  public String getPublicKey() {
    return publicKey;
  };

  public void setPublicKey(String value) {
    publicKey = value;
  }

	public String getCardHash() {
		return cardHash;
	}

	public void setCardHash(String value) {
		cardHash = value;
	}

  public String getCardNumber() {
    return cardNumber;
  }

  public void setCardNumber(String value) {
    cardNumber = value;
  }

  public String getCardName() {
    return decodeUtf8(cardName);
  }

  public void setCardName(String value) {
    cardName = value;
  }

  public String getCardExpiration() {
    return cardExpiration;
  }

  public void setCardExpiration(String value) {
    cardExpiration = value;
  }

  public String getCardCvv() {
    return cardCvv;
  }

  public void setCardCvv(String value) {
    cardCvv = value;
  }

	public boolean isActive() {
		return active;
	}
}
