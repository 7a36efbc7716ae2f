/*
 * Turns JSON API responses into the app's model objects through static methods that each read
 * their payload under the "data" key. Values are read with the org.json opt getters, so a missing
 * or mistyped field gives a default (empty string, 0, false, NaN) instead of an exception, and a
 * null response makes each public method return null. parseAppConfig calls parsePermissionRoles
 * three times with different key names, and the first key name decides which config subclass comes
 * back, which is why the caller's casts hold. The same patterns recur: JSON objects copied into
 * string maps, and custom-field arrays collected into maps keyed by their id.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser.
 */
public class ApiResponseParser extends BaseEntity {
	/**
	 * Returns null unless both the response and its "data" object exist; otherwise it always
	 * builds a bundle, even when every inner section is absent, because each section falls back to
	 * empty maps and the push mapping to null.
	 */
	public static ConfigBundle parseAppConfig(JSONObject jsonObject) {
		ConfigBundle appConfig = null;
		
		if (jsonObject != null) {
			JSONObject job = jsonObject.optJSONObject("data");
			
			if (job != null) {
				//App.
				String name = job.optString("name");
				String logo = job.optString("logo");
				// ConcurrentHashMap rejects null keys and values; keys() yields non-null names and
				// optString never returns null, so these puts cannot fail on a null value.
				ConcurrentHashMap<String, String> configuration = new ConcurrentHashMap<>();
				JSONObject configurationJob = job.optJSONObject("configuration");
				
				if (configurationJob != null) {
					String key;
					
					for (Iterator<String> iterator = configurationJob.keys(); iterator.hasNext(); ) {
						key = String.valueOf(iterator.next());
						configuration.put(key, configurationJob.optString(key));
					}
				}
				
				ConcurrentHashMap<String, CustomField> customFields = new ConcurrentHashMap<>();
				JSONArray fieldsJsa = job.optJSONArray("fields");
				
				// A missing or empty "fields" array simply leaves the map empty.
				if (fieldsJsa != null && fieldsJsa.length() > 0) {
					for (int i = 0, length = fieldsJsa.length(); i < length; i++) {
						JSONObject fieldsJob = fieldsJsa.optJSONObject(i);
						String fieldsId = fieldsJob.optString("id");
						String fieldsName = fieldsJob.optString("name");
						String fieldsType = fieldsJob.optString("type");
						boolean fieldsProtected = fieldsJob.optBoolean("protected");
						String fieldsValue = fieldsJob.optString("value");
						CustomField customField = new CustomField(fieldsId, fieldsName, fieldsType, fieldsProtected, fieldsValue);
						// Fields are keyed by their "id" string, so a later entry with the same id
						// replaces an earlier one, and entries lacking an id all share the
						// empty-string key.
						customFields.put(fieldsId, customField);
					}
				}
				
				AppConfig app = new AppConfig(name, logo, configuration, customFields);
				//Network.
				NetworkConfig network = (NetworkConfig) parsePermissionRoles(job, "networkPermissionRoles", "networkPermissions", "networkFields");
				//Group.
				GroupConfig group = (GroupConfig) parsePermissionRoles(job, "groupPermissionRoles", "groupPermissions", "groupFields");
				//User.
				UserConfig user = (UserConfig) parsePermissionRoles(job, "userPermissionRoles", "userPermissions", "userFields");
				//Push.
				JSONObject pushMappingJob = job.optJSONObject("pushMapping");
				// The network, group and user configs come from parsePermissionRoles, whose role
				// key argument picks the subclass, so each cast above matches its key; pushMapping
				// is passed as the raw JSONObject, or null when absent.
				appConfig = new ConfigBundle(app, network, group, user, pushMappingJob);
			}
		}
		
		return appConfig;
	}
	
	/**
	 * Reads three sections of jsonObject named by the caller: a role array, an object of integer
	 * lists, and a custom-field array, each falling back to an empty map when absent. The result
	 * type is chosen only by permissionRoleName; the three names parseAppConfig passes give
	 * NetworkConfig, GroupConfig or UserConfig, and any other name gives null. Each config also
	 * receives a fresh empty string list.
	 */
	private static ConfigBase parsePermissionRoles(JSONObject jsonObject, String permissionRoleName, String permissionName, String fieldName) {
		//Permission role.
		HashMap<Integer, PermissionRole> rolesTemp = new HashMap<>();
		JSONArray rolesJa = jsonObject.optJSONArray(permissionRoleName);
		
		if (rolesJa != null) {
			PermissionRole role;
			
			for (int i = 0, length = rolesJa.length(); i < length; i++) {
				// An element that fromJson turns into null is dropped; roles are keyed by getId(),
				// so a repeated id keeps the last role.
				role = PermissionRole.fromJson(rolesJa.optJSONObject(i));
				
				if (role != null) {
					rolesTemp.put(role.getId(), role);
				}
			}
		}
		
		//Permission.
		HashMap<String, ArrayList<Integer>> permissionsTemp = new HashMap<>();
		JSONObject permissionJob = jsonObject.optJSONObject(permissionName);
		
		if (permissionJob != null) {
			String key;
			
			for (Iterator<String> iterator = permissionJob.keys(); iterator.hasNext(); ) {
				key = String.valueOf(iterator.next());
				
				// Every key gets an entry, even when its value is not an array or is empty; the
				// list then stays empty.
				ArrayList<Integer> permissionsTemp2 = new ArrayList<>();
				JSONArray permissionJa = permissionJob.optJSONArray(key);
				
				if (permissionJa != null && permissionJa.length() > 0) {
					for (int i = 0, length = permissionJa.length(); i < length; i++) {
						// optInt yields 0 for an element that is neither a number nor a numeric
						// string, so [3, "x", "7"] becomes [3, 0, 7].
						permissionsTemp2.add(permissionJa.optInt(i));
					}
				}
				
				permissionsTemp.put(key, permissionsTemp2);
			}
		}
		
		//Custom field.
		HashMap<String, CustomField> customFieldsTemp = new HashMap<>();
		JSONArray fieldJa = jsonObject.optJSONArray(fieldName);
		
		if (fieldJa != null && fieldJa.length() > 0) {
			for (int i = 0, length = fieldJa.length(); i < length; i++) {
				JSONObject fieldJob = fieldJa.optJSONObject(i);
				String id = fieldJob.optString("id");
				String name = fieldJob.optString("name");
				String type = fieldJob.optString("type");
				boolean protect = fieldJob.optBoolean("protected");
				String value = fieldJob.optString("value");
				CustomField customField = new CustomField(id, name, type, protect, value);
				// As in parseAppConfig, a repeated or missing id collapses entries onto one key
				// and the last one wins.
				customFieldsTemp.put(id, customField);
			}
		}
		
		//Create permissions config.
		if (permissionRoleName.equals("networkPermissionRoles")) {
			return new NetworkConfig(rolesTemp, permissionsTemp, customFieldsTemp, new ArrayList<String>());
		} else if (permissionRoleName.equals("groupPermissionRoles")) {
			return new GroupConfig(rolesTemp, permissionsTemp, customFieldsTemp, new ArrayList<String>());
		} else if (permissionRoleName.equals("userPermissionRoles")) {
			return new UserConfig(rolesTemp, permissionsTemp, customFieldsTemp, new ArrayList<String>());
		}
		
		return null;
	}
	
	/**
	 * Unlike parseAppConfig, only a null response gives null; a missing or empty "data" array
	 * gives an empty map. Networks are keyed by the value of getTbId(), so two entries yielding
	 * the same value keep only the later one.
	 */
	public static HashMap<Integer, Network> parseNetworks(JSONObject jsonObject) {
		HashMap<Integer, Network> networks = null;
		
		if (jsonObject != null) {
			networks = new HashMap<>();
			
			JSONArray networkJa = jsonObject.optJSONArray("data");
			
			if (networkJa != null && networkJa.length() > 0) {
				Network network;
				int length = networkJa.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject networkJob = networkJa.optJSONObject(i);
					// A missing "networkId" reads as 0, as do the other integer fields below.
					int networkId = networkJob.optInt("networkId");
					String name = networkJob.optString("name");
					String logo = networkJob.optString("logo");
					HashMap<String, String> properties = new HashMap<>();
					JSONObject propertiesJob = networkJob.optJSONObject("properties");
					
					if (propertiesJob != null) {
						String key;
						
						for (Iterator<String> iterator = propertiesJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							properties.put(key, propertiesJob.optString(key));
						}
					}
					
					HashMap<String, String> customFields = new HashMap<>();
					JSONObject customFieldsJob = networkJob.optJSONObject("customFields");
					
					if (customFieldsJob != null) {
						String key;
						
						for (Iterator<String> iterator = customFieldsJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							customFields.put(key, customFieldsJob.optString(key));
						}
					}
					
					// Maps each member's "tbId" to its "permissionLevel", both 0 when absent; a
					// repeated tbId keeps the later level, so
					// [{"tbId":5,"permissionLevel":2},{"tbId":5,"permissionLevel":1}] ends as
					// {5=1}.
					HashMap<Integer, Integer> member = new HashMap<>();
					JSONArray memberJa = networkJob.optJSONArray("user");
					
					if (memberJa != null && memberJa.length() > 0) {
						JSONObject memberJob;
						int length2 = memberJa.length();
						
						for (int j = 0; j < length2; j++) {
							memberJob = memberJa.optJSONObject(j);
							int id = memberJob.optInt("tbId");
							int permission = memberJob.optInt("permissionLevel");
							member.put(id, permission);
						}
					}
					
					network = new Network(networkId, name, logo, properties, customFields, member);
					networks.put(network.getTbId(), network);
				}
			}
		}
		
		return networks;
	}
	
	/**
	 * Follows the same flow as parseNetworks, adding a "deleted" flag that is false when absent;
	 * the result is null only for a null response.
	 */
	public static HashMap<Integer, Group> parseGroups(JSONObject jsonObject) {
		HashMap<Integer, Group> groups = null;
		
		if (jsonObject != null) {
			groups = new HashMap<>();
			
			JSONArray groupJa = jsonObject.optJSONArray("data");
			
			if (groupJa != null && groupJa.length() > 0) {
				Group group;
				int length = groupJa.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject groupJob = groupJa.optJSONObject(i);
					int groupId = groupJob.optInt("groupId");
					String name = groupJob.optString("name");
					String logo = groupJob.optString("logo");
					boolean deleted = groupJob.optBoolean("deleted");
					HashMap<String, String> properties = new HashMap<>();
					JSONObject propertiesJob = groupJob.optJSONObject("properties");
					
					if (propertiesJob != null) {
						String key;
						
						for (Iterator<String> iterator = propertiesJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							properties.put(key, propertiesJob.optString(key));
						}
					}
					
					HashMap<String, String> customFields = new HashMap<>();
					JSONObject customFieldsJob = groupJob.optJSONObject("customFields");
					
					if (customFieldsJob != null) {
						String key;
						
						for (Iterator<String> iterator = customFieldsJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							customFields.put(key, customFieldsJob.optString(key));
						}
					}
					
					// Built as in parseNetworks: tbId to permissionLevel, with the last duplicate
					// winning.
					HashMap<Integer, Integer> member = new HashMap<>();
					JSONArray memberJa = groupJob.optJSONArray("user");
					
					if (memberJa != null && memberJa.length() > 0) {
						JSONObject memberJob;
						int length2 = memberJa.length();
						
						for (int j = 0; j < length2; j++) {
							memberJob = memberJa.optJSONObject(j);
							int id = memberJob.optInt("tbId");
							int permission = memberJob.optInt("permissionLevel");
							member.put(id, permission);
						}
					}
					
					group = new Group(groupId, name, logo, deleted, properties, customFields, member);
					groups.put(group.getTbId(), group);
				}
			}
		}
		
		return groups;
	}
	
	/**
	 * Same flow as parseNetworks without a member list: each "data" element becomes a Contact
	 * keyed by its getTbId() value, and only a null response yields null.
	 */
	public static HashMap<Integer, Contact> parseUsers(JSONObject jsonObject) {
		HashMap<Integer, Contact> users = null;
		
		if (jsonObject != null) {
			users = new HashMap<>();
			
			JSONArray userJa = jsonObject.optJSONArray("data");
			
			if (userJa != null && userJa.length() > 0) {
				Contact user;
				int length = userJa.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject userJob = userJa.optJSONObject(i);
					int tbId = userJob.optInt("tbId");
					String username = userJob.optString("username");
					String displayName = userJob.optString("displayName");
					String profilePic = userJob.optString("profilePic");
					
					HashMap<String, String> properties = new HashMap<>();
					JSONObject propertiesJob = userJob.optJSONObject("properties");
					if (propertiesJob != null) {
						String key;
						for (Iterator<String> iterator = propertiesJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							properties.put(key, propertiesJob.optString(key));
						}
					}
					
					HashMap<String, String> customFields = new HashMap<>();
					JSONObject customFieldsJob = userJob.optJSONObject("customFields");
					
					if (customFieldsJob != null) {
						String key;
						
						for (Iterator<String> iterator = customFieldsJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							customFields.put(key, customFieldsJob.optString(key));
						}
					}
					
					user = new Contact(tbId, username, displayName, profilePic, properties, customFields);
					users.put(user.getTbId(), user);
				}
			}
		}
		
		return users;
	}
	
	/**
	 * Reads the signed-in user from data.user and returns null if the response, "data" or "user"
	 * is missing; absent numbers default to 0 and absent strings to empty.
	 */
	public static User parseCurrentUser(JSONObject jsonObject) {
		User user = null;
		
		if (jsonObject != null) {
			JSONObject dataJob = jsonObject.optJSONObject("data");
			
			if (dataJob != null) {
				JSONObject userJob = dataJob.optJSONObject("user");
				
				if (userJob != null) {
					int tbId = userJob.optInt("tbId");
					String username = userJob.optString("username");
					String displayName = userJob.optString("displayName");
					String profilePic = userJob.optString("profilePic");
					int permission = userJob.optInt("permission");
					HashMap<String, String> properties = new HashMap<>();
					JSONObject propertiesJob = userJob.optJSONObject("properties");
					
					if (propertiesJob != null) {
						String key;
						
						for (Iterator<String> iterator = propertiesJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							properties.put(key, propertiesJob.optString(key));
						}
					}
					
					HashMap<String, String> customFields = new HashMap<>();
					JSONObject customFieldsJob = userJob.optJSONObject("customFields");
					
					if (customFieldsJob != null) {
						String key;
						
						for (Iterator<String> iterator = customFieldsJob.keys(); iterator.hasNext(); ) {
							key = String.valueOf(iterator.next());
							customFields.put(key, customFieldsJob.optString(key));
						}
					}
					
					UserConfigure userConfigure;
					// A missing "configure" object falls back to the no-argument UserConfigure
					// rather than to the defaults computed in the branch below.
					JSONObject configureJob = userJob.optJSONObject("configure");
					
					if (configureJob != null) {
						String pushDisableString = configureJob.optString("PUSH_DISABLE");
						// The flag is true only for the text "true" in any letter case; a JSON
						// boolean true also qualifies because optString renders it as "true",
						// while a missing key, "1" or "yes" give false.
						boolean pushDisable = !TextUtils.isEmpty(pushDisableString) && pushDisableString.equalsIgnoreCase("true");
						String pushSound = configureJob.optString("PUSH_SOUND");
						String pushTextPreviewString = configureJob.optString("PUSH_TEXT_PREVIEW");
						boolean pushTextPreview = !TextUtils.isEmpty(pushTextPreviewString) && pushTextPreviewString.equalsIgnoreCase("true");
						HashMap<Integer, Long> pushDisabledGroupsMap = new HashMap<>();
						JSONObject pushDisabledGroupsJob = configureJob.optJSONObject("PUSH_DISABLE_GROUP");
						
						if (pushDisabledGroupsJob != null) {
							int groupId;
							long unlockTimestamp;
							
							// Each key must parse as an int group id and its value as a long; if
							// either fails, the stack trace is printed, that entry is skipped and
							// the loop goes on. Example: {"12":"500","x":"9","13":"abc"} yields
							// only {12=500}, and a plain number value such as 500 also works
							// because optString renders it as "500".
							for (Iterator<String> iterator = pushDisabledGroupsJob.keys(); iterator.hasNext(); ) {
								String key = iterator.next();
								
								try {
									groupId = Integer.parseInt(key);
									unlockTimestamp = Long.parseLong(pushDisabledGroupsJob.optString(key));
									pushDisabledGroupsMap.put(groupId, unlockTimestamp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						userConfigure = new UserConfigure(pushDisable, pushSound, pushTextPreview, pushDisabledGroupsMap);
					} else {
						userConfigure = new UserConfigure();
					}
					
					// Absent "requireUpdatePwd" reads as false.
					boolean requireUpdatePwd = userJob.optBoolean("requireUpdatePwd");
					user = new User(tbId, username, displayName, profilePic, permission, properties, customFields, userConfigure, requireUpdatePwd);
				}
			}
		}
		
		return user;
	}
	
	/**
	 * Produces a message id with its file metadata, or null unless both are found. A missing or
	 * non-numeric "messageId" gives an empty or bad string, so the BigInteger parse throws, is
	 * caught and leaves id null, which makes the whole result null; BigInteger accepts ids beyond
	 * the range of long.
	 */
	public static Pair<BigInteger, PushFileMetaData> parseMessagePayload(JSONObject jsonObject) {
		Pair<BigInteger, PushFileMetaData> payload = null;
		
		if (jsonObject != null) {
			JSONObject messageJob = jsonObject.optJSONObject("data");
			if (messageJob != null) {
				BigInteger id = null;
				
				try {
					String idString = messageJob.optString("messageId");
					id = new BigInteger(idString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				PushFileMetaData metaData = null;
				JSONObject fileMetaJob = messageJob.optJSONObject("meta");
				
				// A "meta" object takes precedence: its JSON text is passed on unchanged with the
				// extra true argument, and "file" is then ignored.
				if (fileMetaJob != null) {
					metaData = new PushFileMetaData(fileMetaJob.toString(), true);
				} else {
					// Without "meta", a "file" array is wrapped in a new object shaped like
					// {"type":3,"file":[...]} whose text is passed on; with neither key, metaData
					// stays null and so does the payload.
					JSONArray fileJa = messageJob.optJSONArray("file");
					
					if (fileJa != null) {
						JSONObject job = new JSONObject();
						
						try {
							job.put("type", 3);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Each put has its own try block, so a failure on one key still lets the
						// other be written.
						try {
							job.put("file", fileJa);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						metaData = new PushFileMetaData(job.toString());
					}
				}
				
				if (id != null && metaData != null) {
					payload = Pair.create(id, metaData);
				}
			}
		}
		
		return payload;
	}
	
	/**
	 * Builds payment settings from "data", returning null only when the response or "data" is
	 * missing; the sections read here otherwise fall back to false, empty text or empty
	 * collections.
	 */
	public static PaymentSettings parseWalletInfo(JSONObject jsonObject) {
		PaymentSettings paymentSettings = null;
		
		if (jsonObject != null) {
			JSONObject dataJob = jsonObject.optJSONObject("data");
			
			if (dataJob != null) {
				boolean displayBalanceAndTopup = dataJob.optBoolean("displayBalanceAndTopup");
				String currency = dataJob.optString("currency");
				List<Pair<String, String>> gatewayList = new ArrayList<>();
				JSONArray gatewayJa = dataJob.optJSONArray("gatewayList");
				
				if (gatewayJa != null) {
					JSONObject gatewayJob;
					String type;
					
					for (int i = 0, length = gatewayJa.length(); i < length; i++) {
						gatewayJob = gatewayJa.optJSONObject(i);
						
						if (gatewayJob != null) {
							type = gatewayJob.optString("type");
							
							// Gateways lacking a non-empty "type" are dropped; each kept one is
							// stored in array order as its type paired with the whole gateway
							// object's JSON text.
							if (!TextUtils.isEmpty(type)) {
								Pair<String, String> pair = new Pair<>(type, gatewayJob.toString());
								gatewayList.add(pair);
							}
						}
					}
				}
				
				// Receives null when "offlinePayment" is absent or is not an object; what fromJson
				// does with that is decided there.
				OfflinePayment offlinePayment = OfflinePayment.fromJson(dataJob.optJSONObject("offlinePayment"));
				ConcurrentHashMap<String, Double> balanceMap = new ConcurrentHashMap<>();
				JSONObject balanceJob = dataJob.optJSONObject("balance");
				
				if (balanceJob != null) {
					String type;
					
					for (Iterator<String> iterator = balanceJob.keys(); iterator.hasNext(); ) {
						type = String.valueOf(iterator.next());
						// optDouble returns NaN for a missing or non-numeric value and parses
						// numeric strings, so {"a":"12.5","b":"x"} stores a=12.5 and b=NaN; NaN is
						// a non-null Double, so the concurrent map accepts it.
						balanceMap.put(type, balanceJob.optDouble(type));
					}
				}
				
				ConcurrentHashMap<String, String> receiverCodeMap = new ConcurrentHashMap<>();
				JSONObject receiverCodeJob = dataJob.optJSONObject("payTo");
				
				if (receiverCodeJob != null) {
					String name;
					
					for (Iterator<String> iterator = receiverCodeJob.keys(); iterator.hasNext(); ) {
						name = String.valueOf(iterator.next());
						// Each "payTo" key maps to its value rendered as text.
						receiverCodeMap.put(name, receiverCodeJob.optString(name));
					}
				}
				
				ConcurrentHashMap<String, String> configuration = new ConcurrentHashMap<>();
				JSONObject configurationJob = dataJob.optJSONObject("configuration");
				
				if (configurationJob != null) {
					String key;
					
					for (Iterator<String> iterator = configurationJob.keys(); iterator.hasNext(); ) {
						key = String.valueOf(iterator.next());
						configuration.put(key, configurationJob.optString(key));
					}
				}
				
				ConcurrentHashMap<String, CustomField> customFields = new ConcurrentHashMap<>();
				JSONArray fieldsJa = dataJob.optJSONArray("fields");
				
				// Custom fields follow the same id-keyed rule as in parseAppConfig, with a
				// repeated id keeping the last field.
				if (fieldsJa != null && fieldsJa.length() > 0) {
					for (int i = 0, length = fieldsJa.length(); i < length; i++) {
						JSONObject fieldsJob = fieldsJa.optJSONObject(i);
						String id = fieldsJob.optString("id");
						String name = fieldsJob.optString("name");
						String type = fieldsJob.optString("type");
						boolean protect = fieldsJob.optBoolean("protected");
						String value = fieldsJob.optString("value");
						CustomField customField = new CustomField(id, name, type, protect, value);
						customFields.put(id, customField);
					}
				}
				
				paymentSettings = new PaymentSettings(displayBalanceAndTopup, currency, gatewayList, offlinePayment, balanceMap, receiverCodeMap, configuration, customFields);
			}
		}
		
		return paymentSettings;
	}
}
