package hu.gov.taltatia.ebt.client.sdk.exception.base;

/**
 * Az SDK kivételeinek közös őse.
 * <p>
 * A subCode a hiba szöveges kódja (pl. "sdk_ebttransfer.channel_invalid", vagy a szerver
 * státuszkódja). A subCodeId a szerver numerikus státusz azonosítója; csak a szerver státusza
 * alapján dobott kivételeknél van beállítva, egyébként null.
 */
public class BaseException extends RuntimeException {

	/**
	 * Kept fixed so serialized instances remain compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** hibakód */
	private final String subCode;

	/** a hiba részletei, null ha nincs */
	private final String detail;

	/** a szerver státusz azonosítója, null ha nincs beállítva */
	private Integer subCodeId;

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 */
	public BaseException(String message, String subCode) {
		super(message);
		this.subCode = subCode;
		this.detail = null;
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public BaseException(String message, String subCode, Throwable throwable) {
		super(message, throwable);
		this.subCode = subCode;
		this.detail = null;
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param detail a hiba részletei
	 */
	protected BaseException(String message, String subCode, String detail) {
		super(message);
		this.subCode = subCode;
		this.detail = detail;
	}

	/**
	 * @return hibakód
	 */
	public String getSubCode() {
		return subCode;
	}

	/**
	 * @return a szerver státusz azonosítója, null ha nincs beállítva
	 */
	public Integer getSubCodeId() {
		return subCodeId;
	}

	/**
	 * @param subCodeId a szerver státusz azonosítója
	 */
	public void setSubCodeId(int subCodeId) {
		this.subCodeId = subCodeId;
	}

	/**
	 * The sub code and the detail are part of the text, so they also show in logged and stored
	 * stack traces (ExceptionUtils.getStackTrace, printStackTrace).
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" [subCode=").append(subCode);
		if (subCodeId != null) {
			sb.append(", subCodeId=").append(subCodeId);
		}
		sb.append(']');
		if (detail != null) {
			sb.append(" detail: ").append(detail);
		}
		return sb.toString();
	}
}
